/*
 * Resolves the createModel GraphQL mutation. The "input" argument is mapped to a CreateModelInput
 * and the request is logged with the authenticated user's name. Creation is delegated to the model
 * service inside the exception wrapper. The returned payload is logged as failed at warn or
 * successful at info and passed back unchanged. This class makes no access checks of its own.
 */
package fr.brarivan.perseus.server.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.services.api.IModelService;
import fr.brarivan.perseus.server.services.api.dto.model.graphql.CreateModelInput;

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

@MutationDataFetcher(type = "Mutation", field = "createModel")
public class MutationCreateModelDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationCreateModelDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IModelService modelService;

    /**
     * Every dependency is required to be non-null at construction.
     */
    public MutationCreateModelDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IModelService modelService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.modelService = Objects.requireNonNull(modelService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        var argument = environment.getArgument("input");
        // If Jackson cannot map the argument, it throws here, outside the wrapper and before any
        // logging.
        var input = this.objectMapper.convertValue(argument, CreateModelInput.class);

        if (LOG.isInfoEnabled()) {
            // Logging at info reads the caller's name from the security context, which must hold
            // an Authentication. The guard avoids that work when info is off.
            LOG.info(String.format("%s - Request '%s' to create a new model submitted", SecurityContextHolder.getContext().getAuthentication().getName(), input.id()));
        }

        // The service call is wrapped together with the input. The resulting payload, whether an
        // error or a success, is what gets returned.
        IPayload payload = this.exceptionWrapper.wrap(() -> this.modelService.create(input), input);

        // An ErrorPayload is logged at warn unconditionally, and any other payload is logged at
        // info.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to create a new model failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to create a new model successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), payload));
        }

        return payload;
    }
}
