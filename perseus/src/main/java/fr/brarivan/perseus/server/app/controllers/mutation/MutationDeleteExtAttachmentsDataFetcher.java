/*
 * Handles the deleteExtAttachments GraphQL mutation. The raw input argument is converted into a
 * DeleteExtAttachmentsInput. Each listed attachment artifact, and then each attachment, is passed
 * to the deletion service, and the failure messages are gathered. Only when no id failed is the
 * input dispatched to its editing context and a success payload returned; otherwise a single
 * ErrorPayload joins every message. The whole deletion runs through the exception wrapper, and the
 * resulting payload is logged at warn level on error or at info level on success.
 */
package fr.brarivan.perseus.server.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentDeletionService;
import fr.brarivan.perseus.server.services.api.attachments.DeleteExtAttachmentsInput;
import fr.brarivan.perseus.server.services.api.attachments.DeleteExtAttachmentsSuccessPayload;

import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Entry point of the GraphQL mutation deleting several attachments.
 *
 */
@MutationDataFetcher(type = "Mutation", field = "deleteExtAttachments")
@SuppressWarnings({ "checkstyle:redundantmodifier", "checkstyle:HiddenField" })
public class MutationDeleteExtAttachmentsDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {
    private static final Logger LOG = LoggerFactory.getLogger(MutationDeleteExtAttachmentsDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IExtAttachmentDeletionService extAttachmentDeletionService;

    private final IEditingContextDispatcher editingContextDispatcher;

    // Every dependency is checked with requireNonNull, so a missing one fails at construction
    // rather than on the first request.
    public MutationDeleteExtAttachmentsDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IExtAttachmentDeletionService extAttachmentDeletionService, IEditingContextDispatcher editingContextDispatcher) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.extAttachmentDeletionService = Objects.requireNonNull(extAttachmentDeletionService);
        this.editingContextDispatcher = Objects.requireNonNull(editingContextDispatcher);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        var argument = environment.getArgument("input");
        // Jackson converts the untyped GraphQL argument into the input record, whose id, editing
        // context and id lists drive every later step and log line.
        DeleteExtAttachmentsInput input = this.objectMapper.convertValue(argument, DeleteExtAttachmentsInput.class);

        // The count logged is that of attachmentIds alone; artifact ids are not included in the
        // number. The guard skips building the String.format message when info logging is off.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - Request '%s' in editing context '%s' to delete %d attachments submitted.",
                    SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),
                    input.editingContextId(),
                    input.attachmentIds().size()));
        }

        // The lambda runs inside the exception wrapper along with the input, and whatever payload
        // comes back is what gets logged and returned below.
        IPayload payload = this.exceptionWrapper.wrap(() -> {
            List<String> errors = new ArrayList<>();

            // Artifacts are processed before attachments. A Failure does not stop the loop: each
            // id is still attempted, its message is appended in processing order, and ids already
            // deleted are not restored here.
            for(var attachmentArtifactId :input.attachmentArtifactIds()) {
                IResult<UUID> result = extAttachmentDeletionService.deleteExtAttachmentArtifact(attachmentArtifactId, input);
                if (result instanceof Failure<UUID> failure) {
                    errors.add(failure.message());
                }
            }

            for(var attachmentId :input.attachmentIds()) {
                IResult<UUID> result = extAttachmentDeletionService.deleteExtAttachment(attachmentId, input);
                if (result instanceof Failure<UUID> failure) {
                    errors.add(failure.message());
                }
            }

            // Example: if one artifact fails with message 'a' and one attachment with 'b', the
            // ErrorPayload message is 'a, b' and no mutation is dispatched.
            if(!errors.isEmpty()) {
                return new ErrorPayload(input.id(), String.join(", ", errors));
            } else {
                // Dispatch happens only after every deletion succeeded, so the editing context
                // receives the input once per fully successful request.
                editingContextDispatcher.dispatchMutation(input.editingContextId(), input);
                return new DeleteExtAttachmentsSuccessPayload(input.id());
            }
        }, input);

        // An ErrorPayload is logged at warn without a guard, while the success line is formatted
        // only when info logging is enabled.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to delete attachments failed: %s",
                    SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), errorPayload));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("%s - Request '%s' to delete attachments successful: %s",
                        SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), payload));
            }
        }
        return payload;
    }
}
