/*
 * Handles the uploadModelImage GraphQL mutation. The input argument is converted into a
 * PublishImageInput, and the model id is resolved to its project. Write access to that project is
 * checked, and only then is the image published for the model. A success payload keyed by the
 * request id is returned after publishing, while an unknown model raises an
 * IllegalArgumentException inside the exception wrapper. The resulting payload is logged at warn
 * level on ErrorPayload and at info level otherwise.
 */
package fr.brarivan.perseus.server.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.common.services.api.IProjectInfoRetrieverService;
import fr.brarivan.perseus.server.services.api.IImagePublisherService;
import fr.brarivan.perseus.server.services.api.graphql.PublishImageInput;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Entry point of the GraphQL mutation uploading Model images. The image is published only if the
 * model belongs to a project the current user has write access to.
 *
 */
@MutationDataFetcher(type = "Mutation", field = "uploadModelImage")
@SuppressWarnings({ "checkstyle:redundantmodifier", "checkstyle:HiddenField" })
public class MutationUploadModelImageDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationUploadModelImageDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IImagePublisherService imagePublisherService;

    private final IProjectAccessLevelService projectAccessLevelService;

    private final IProjectInfoRetrieverService projectInfoRetrieverService;

    // The image publisher, mapper and wrapper go through requireNonNull; the two project services
    // are stored as given. Parameters are assigned by name, so their order differing from the
    // field order has no effect.
    public MutationUploadModelImageDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IImagePublisherService imagePublisherService,
            IProjectInfoRetrieverService projectInfoRetrieverService, IProjectAccessLevelService projectAccessLevelService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.imagePublisherService = Objects.requireNonNull(imagePublisherService);
        this.projectAccessLevelService = projectAccessLevelService;
        this.projectInfoRetrieverService = projectInfoRetrieverService;

    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        var argument = environment.getArgument("input");
        // Jackson converts the untyped argument into the input record carrying the model id, the
        // image and the request id.
        PublishImageInput input = this.objectMapper.convertValue(argument, PublishImageInput.class);

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to upload image submitted", SecurityContextHolder.getContext().getAuthentication().getName(), input.id()));
        }

        IPayload payload = this.exceptionWrapper.wrap(() -> {
            // The model id is cast to int for the project lookup, while publishImage below
            // receives the uncast value.
            Optional<String> possibleProjectId = this.projectInfoRetrieverService.getProjectIdFromModelId((int) input.modelId());
            // An empty Optional means no project was found for the model, and the request fails
            // before any access check or publish.
            if (possibleProjectId.isPresent()) {
                // The access check runs before publishing, so the image is written only if
                // checkAccessLevel returns; anything it throws leaves the image unpublished and
                // passes through the wrapper.
                this.projectAccessLevelService.checkAccessLevel(possibleProjectId.get(), "WRITE");
                this.imagePublisherService.publishImage(input.modelId(), input.image());
                // The success payload is the record declared in this package, carrying only the
                // request id.
                return new UploadImageSuccessPayload(input.id());
            } else {
                // Raised inside the wrapped lambda, so it passes through the exception wrapper
                // like any failure from the services above.
                throw new IllegalArgumentException("Invalid modelId supplied");
            }
        }, input);

        // Warn is always written for an ErrorPayload; the info line is formatted only when
        // enabled.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to upload image failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), errorPayload));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("%s - Request '%s' to upload image successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), payload));
            }
        }
        return payload;
    }

}
