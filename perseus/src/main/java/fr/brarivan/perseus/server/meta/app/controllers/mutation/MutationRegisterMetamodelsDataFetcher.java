/*
 * Serves the registerMetamodels GraphQL mutation. Jackson converts the raw input argument into a
 * RegisterMetamodelsInput, and the request is logged under the authenticated user's name.
 * Registration is then delegated to the application service through the exception wrapper. The
 * resulting payload is logged as failed when it is an ErrorPayload and as successful otherwise,
 * then returned unchanged.
 */
package fr.brarivan.perseus.server.meta.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.meta.app.services.api.IMetamodelApplicationService;
import fr.brarivan.perseus.server.meta.app.services.api.RegisterMetamodelsInput;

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
 * Data fetcher of the registerMetamodels mutation.
 * 
 * @see RegisterMetamodelsInput
 */
@MutationDataFetcher(type = "Mutation", field = "registerMetamodels")
public class MutationRegisterMetamodelsDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger         LOG = LoggerFactory.getLogger(MutationRegisterMetamodelsDataFetcher.class);

    private final ObjectMapper          objectMapper;
    private final IExceptionWrapper     exceptionWrapper;
    private final IMetamodelApplicationService metamodelApplicationService;

    public MutationRegisterMetamodelsDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper,
            IMetamodelApplicationService metamodelApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.metamodelApplicationService = metamodelApplicationService;
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input");
        // RegisterMetamodelsInput rejects a null id or data in its constructor, so an input
        // missing either makes convertValue throw before anything is logged or registered.
        RegisterMetamodelsInput input = objectMapper.convertValue(argument, RegisterMetamodelsInput.class);

        // The guard skips building the message when info logging is off, whereas the failure
        // warning below is always formatted.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to register metamodels submitted",
                    SecurityContextHolder.getContext().getAuthentication().getName(), input.id()));
        }

        // The register call runs inside the wrapper, which is also handed the input, and whatever
        // it yields, success or error, becomes the payload.
        var payload = this.exceptionWrapper.wrap(() -> {
            return this.metamodelApplicationService.register(input);
        }, input);

        // The input id ties together the submission log line and the outcome log line of one
        // request.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to register metamodels failed: %s",
                    SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), errorPayload));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("%s - Request '%s' to register metamodels successful: %s",
                        SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), payload));
            }
        }

        return payload;
    }

}
