/*
 * Handles the updateOslcAssociationOptions GraphQL mutation. It converts the "input" argument,
 * logs the association id together with the creation dialogs, selection dialogs and multiple
 * creation flags, and passes the input to the association options service through the exception
 * wrapper. The returned payload is then logged as a success or a failure and given back to GraphQL
 * unchanged.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oslc.api.IOslcAssociationOptionsService;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateOslcAssociationOptionsInput;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * GraphQL Data Fetcher for OSLC association's options update mutation.
 *
 *
 */
@MutationDataFetcher(type = "Mutation", field = "updateOslcAssociationOptions")
public class MutationUpdateOslcAssociationOptionsDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationUpdateOslcAssociationOptionsDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IOslcAssociationOptionsService oslcAssociationOptionsService;

    public MutationUpdateOslcAssociationOptionsDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IOslcAssociationOptionsService oslcAssociationOptionsService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.oslcAssociationOptionsService = Objects.requireNonNull(oslcAssociationOptionsService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input");
        // Jackson maps the raw "input" argument map onto the typed record, and the record's
        // accessors then supply both the log values and the service call.
        UpdateOslcAssociationOptionsInput input = this.objectMapper.convertValue(argument, UpdateOslcAssociationOptionsInput.class);

        // The guard skips formatting and the security context lookup when info logging is
        // disabled.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to update OSLC association '%s' with options {Creation Dialogs: %b, Selection Dialogs: %b, Multiple Creation: %b} submitted",
                    SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.associationId(), input.creationDialogs(), input.selectionDialogs(), input.multipleCreation()));
        }

        // The service call is wrapped together with the input, so whatever the wrapper produces
        // for a thrown exception belongs to this request.
        IPayload payload = this.exceptionWrapper.wrap(() -> this.oslcAssociationOptionsService.updateAssociationOptions(input), input);

        // Only an ErrorPayload counts as a failure and is logged at warn level without a guard.
        // Any other payload type is treated as a success.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to create OSLC association '%s' with options {Creation Dialogs: %b, Selection Dialogs: %b, Multiple Creation: %b} failed: %s",
                    SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.associationId(), input.creationDialogs(), input.selectionDialogs(), input.multipleCreation(), errorPayload));
        } else  {
            if (LOG.isInfoEnabled()) {
                // The whole returned payload is appended through its string form, so the success
                // log shows exactly what the service returned.
                LOG.info(String.format("%s - Request '%s' to update OSLC association '%s' with options {Creation Dialogs: %b, Selection Dialogs: %b, Multiple Creation: %b} successful: %s",
                        SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), input.associationId(), input.creationDialogs(), input.selectionDialogs(), input.multipleCreation(), payload));
            }
        }
        return payload;
    }

}
