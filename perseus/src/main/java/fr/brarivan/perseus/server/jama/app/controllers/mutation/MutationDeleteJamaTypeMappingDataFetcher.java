/*
 * Handles the deleteJamaTypeMapping GraphQL mutation by converting the raw "input" argument into a
 * typed input record with Jackson, logging the request, then asking the deletion service to remove
 * the mapping named by its mapping id. The service call runs inside the exception wrapper. Its
 * result becomes a payload keyed by the input's id: an error payload holding the failure message
 * when the service returns a Failure, otherwise a success payload. All three dependencies come
 * through the constructor and none may be null.
 */
package fr.brarivan.perseus.server.jama.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.jama.app.graphql.DeleteJamaTypeMappingInput;
import fr.brarivan.perseus.server.jama.app.graphql.DeleteJamaTypeMappingSuccessPayload;
import fr.brarivan.perseus.server.jama.domain.api.IJamaTypeMappingDeletionService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.eclipse.sirius.web.domain.services.Failure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Deletes a Jama type mapping by its mapping id.
 */
@MutationDataFetcher(type = "Mutation", field = "deleteJamaTypeMapping")
public class MutationDeleteJamaTypeMappingDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationDeleteJamaTypeMappingDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IJamaTypeMappingDeletionService jamaTypeMappingDeletionService;

    public MutationDeleteJamaTypeMappingDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper,
            IJamaTypeMappingDeletionService jamaTypeMappingDeletionService) {
        // Each dependency is checked once here, so get can use the fields without null checks.
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.jamaTypeMappingDeletionService = Objects.requireNonNull(jamaTypeMappingDeletionService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        // The name "input" must match the argument declared on the mutation field; convertValue
        // maps that argument's fields onto the record.
        Object argument = environment.getArgument("input");
        DeleteJamaTypeMappingInput input = this.objectMapper.convertValue(argument, DeleteJamaTypeMappingInput.class);

        if (LOG.isInfoEnabled()) {
            // The authenticated user's name comes from the security context, so this runs on the
            // request thread.
            LOG.info(String.format("%s - Request '%s' to delete a new Jama Type mapping submitted", SecurityContextHolder.getContext().getAuthentication().getName(), input.id())); //$NON-NLS-1$
        }

        // The exception wrapper handles any exception thrown by the deletion, tied to this input.
        IPayload payload = exceptionWrapper.wrap(() -> {
            // Only a Failure result counts as an error, and any other result yields the success
            // payload. mappingId selects what is deleted, while id only ties the response to its
            // request.
            if (this.jamaTypeMappingDeletionService.deleteJamaTypeMapping(input.mappingId()) instanceof Failure<?> failure) {
                // The failure's message is passed through unchanged as the error text.
                return new ErrorPayload(input.id(), failure.message());
            }
            return new DeleteJamaTypeMappingSuccessPayload(input.id());
        }, input);

        // The success payload is returned only when the deletion completed, else an error payload.
        return payload;
    }
}
