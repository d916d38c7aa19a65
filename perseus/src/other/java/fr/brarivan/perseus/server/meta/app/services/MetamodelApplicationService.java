/*
 * Registers metamodels and turns the outcome into a GraphQL payload. The input's JSON data is
 * parsed into a registration DTO and passed to the metamodel service with the input id. The
 * service result becomes either a success payload carrying a localized message or an error
 * payload. JSON parse errors are caught and returned as error payloads rather than thrown.
 */
package fr.brarivan.perseus.server.meta.app.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.dto.meta.MetaRegistrationDTO;
import fr.brarivan.perseus.server.meta.app.services.api.IMetamodelApplicationService;
import fr.brarivan.perseus.server.meta.app.services.api.RegisterMetamodelsInput;
import fr.brarivan.perseus.server.meta.app.services.api.RegisterMetamodelsSuccessPayload;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelService;

import java.util.Set;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

/**
 * Application service used to register metamodels of this microservice.
 * 
 */
@Service
public class MetamodelApplicationService implements IMetamodelApplicationService {

    @Autowired
    @Qualifier("metaMessageSourceAccessor")
    private MessageSourceAccessor msgAccessor;

    @Autowired
    private IMetamodelService metamodelService;

    @Override
    @PreAuthorize("isAuthenticated()")
    public IPayload register(RegisterMetamodelsInput input) {
        IPayload payload = null;
        final String inputData = input.data();
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            MetaRegistrationDTO metaRegistrationDTO = objectMapper.readValue(inputData, MetaRegistrationDTO.class);
            IResult<Set<String>> result = metamodelService.register(input.id(), metaRegistrationDTO);
            if (result instanceof Success<Set<String>> success) {
                Set<String> data = success.data();
                // Message arguments are the count and the set of registered names, so a result of
                // {"a", "b"} fills the message with 2 and that set.
                String message = msgAccessor.getMessage("registration.metamodels.ok", new Object[] { data.size(), data });
                payload = new RegisterMetamodelsSuccessPayload(input.id(), message);
            } else if (result instanceof Failure<Set<String>> failure) {
                // The failure's own message is passed to the client unchanged.
                payload = new ErrorPayload(input.id(), failure.message());
            } else {
                // Reached only when the result is neither a Success nor a Failure, so the caller
                // still gets an error payload with a generic reason.
                payload = new ErrorPayload(input.id(),
                        "Metamodel registration failed and did not report a proper reason for the failure.");
            }
        } catch (JsonProcessingException e) {
            // Malformed or mismatched JSON stops before the service is called, so nothing is
            // registered.
            payload = new ErrorPayload(input.id(), e.getMessage());
        }
        return payload;
    }
}
