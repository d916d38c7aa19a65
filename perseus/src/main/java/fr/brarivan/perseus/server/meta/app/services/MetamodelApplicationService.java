/*
 * Registers metamodels for the mutation. The input's data string is parsed as JSON into a
 * MetaRegistrationDTO, handed with the request id to the metamodel service, and the service's
 * result is turned into a payload. Malformed JSON and failed results both end as an ErrorPayload
 * carrying the request id.
 */
package fr.brarivan.perseus.server.meta.app.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.dto.meta.MetaRegistrationDTO;
import fr.brarivan.perseus.server.meta.app.services.api.IMetamodelApplicationService;
import fr.brarivan.perseus.server.meta.app.services.api.RegisterMetamodelsInput;
import fr.brarivan.perseus.server.meta.app.services.api.RegisterMetamodelsSuccessPayload;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelService;

import java.util.Objects;
import java.util.Set;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class MetamodelApplicationService implements IMetamodelApplicationService {

    private final MessageSourceAccessor msgAccessor;

    private final IMetamodelService     metamodelService;

    public MetamodelApplicationService(@Qualifier("metaMessageSourceAccessor") MessageSourceAccessor msgAccessor,
            IMetamodelService metamodelService) {
        this.msgAccessor = Objects.requireNonNull(msgAccessor);
        this.metamodelService = Objects.requireNonNull(metamodelService);
    }

    /**
     * The Spring Security expression requires an authenticated caller before any parsing or
     * registration takes place.
     */
    @Override
    @PreAuthorize("isAuthenticated()")
    public IPayload register(RegisterMetamodelsInput input) {
        String inputData = input.data();

        ObjectMapper objectMapper = new ObjectMapper();

        IPayload payload;
        try {
            // A fresh ObjectMapper is created on each call to parse the JSON. A parse failure
            // jumps to the catch below, so nothing is registered.
            MetaRegistrationDTO metaRegistrationDTO = objectMapper.readValue(inputData, MetaRegistrationDTO.class);

            IResult<Set<String>> result = metamodelService.register(input.id(), metaRegistrationDTO);

            // On success, the message is resolved from the meta message source with two arguments,
            // the count and the set of returned strings, for example 2 and [a, b].
            if (result instanceof Success<Set<String>> success) {
                Set<String> data = success.data();
                payload = new RegisterMetamodelsSuccessPayload(input.id(),
                        msgAccessor.getMessage("registration.metamodels.ok", new Object[] { data.size(), data }));
            } else if (result instanceof Failure<Set<String>> failure) {
                payload = new ErrorPayload(input.id(), failure.message());
            } else {
                // This branch is reached for any result that is neither a Success nor a Failure.
                payload = new ErrorPayload(input.id(),
                        "Metamodel registration failed and did not report a proper reason for the failure.");
            }
        } catch (JsonProcessingException e) {
            // The Jackson error message is sent back to the client as the failure reason.
            payload = new ErrorPayload(input.id(), e.getMessage());
        }

        return payload;
    }
}
