/*
 * Handles the retryUnsynchronizedAttachments GraphQL mutation. The input argument is converted
 * into a RetryUnsynchronizedAttachmentsInput, each attachment and then each attachment artifact is
 * passed to the retry service, and failure messages are collected. With no failure, the input is
 * dispatched to its editing context and a success payload is returned; otherwise one ErrorPayload
 * joins the messages. An AuthenticationRequired thrown during either loop is caught inside the
 * wrapped lambda and turned into a payload by the authentication handler, so it does not reach the
 * exception wrapper. The resulting payload is logged at warn on error, else at info.
 */
package fr.brarivan.perseus.server.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentRetryService;
import fr.brarivan.perseus.server.oauth.api.IAuthenticationRequiredHandler;
import fr.brarivan.perseus.server.services.api.attachments.RetryUnsynchronizedAttachmentsInput;
import fr.brarivan.perseus.server.services.api.attachments.RetryUnsynchronizedAttachmentsSuccessPayload;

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
 * A graphql controller for the mutation retrying the synchronization of attachments.
 *
 * In charge of deserializing the input and turning a required authentication into a payload.
 *
 */
@MutationDataFetcher(type = "Mutation", field = "retryUnsynchronizedAttachments")
@SuppressWarnings({"checkstyle:redundantmodifier", "checkstyle:HiddenField"})
public class MutationRetryUnsynchronizedAttachmentsDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationRetryUnsynchronizedAttachmentsDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IExtAttachmentRetryService extAttachmentRetryService;

    private final IEditingContextDispatcher editingContextDispatcher;

    // Turns an AuthenticationRequired into the payload returned for the request, keyed by the
    // input id.
    private final IAuthenticationRequiredHandler authenticationRequiredHandler;

    // All five dependencies are checked with requireNonNull, failing at construction if any is
    // missing.
    public MutationRetryUnsynchronizedAttachmentsDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IExtAttachmentRetryService extAttachmentRetryService, IEditingContextDispatcher editingContextDispatcher, IAuthenticationRequiredHandler authenticationRequiredHandler) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.extAttachmentRetryService = Objects.requireNonNull(extAttachmentRetryService);
        this.editingContextDispatcher = Objects.requireNonNull(editingContextDispatcher);
        this.authenticationRequiredHandler = Objects.requireNonNull(authenticationRequiredHandler);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        var argument = environment.getArgument("input");
        // Jackson converts the untyped argument into the input record used by both loops, the
        // dispatch and every log line.
        RetryUnsynchronizedAttachmentsInput input = this.objectMapper.convertValue(argument, RetryUnsynchronizedAttachmentsInput.class);

        // Only attachmentIds are counted in this line; artifact ids are left out of the number.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - Request '%s' in editing context '%s' to retry %d attachments submitted.",
                    SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),
                    input.editingContextId(),
                    input.attachmentIds().size()));
        }

        IPayload payload = this.exceptionWrapper.wrap(() -> {
            List<String> errors = new ArrayList<>();

            // The try covers both loops, so an AuthenticationRequired from any retry abandons the
            // remaining ids and discards the errors gathered so far.
            try {
                // Attachments go first, then artifacts. A Failure is recorded and the loop moves
                // on, so each id is attempted; retries that already succeeded are not reverted
                // here.
                for (var attachmentId : input.attachmentIds()) {
                    IResult<ExtAttachment> result = extAttachmentRetryService.retryUnsynchronizedAttachment(attachmentId, input);
                    if (result instanceof Failure<ExtAttachment> failure) {
                        errors.add(failure.message());
                    }
                }

                for (var attachmentArtifactId : input.attachmentArtifactIds()) {
                    IResult<ExtAttachmentArtifact> result = extAttachmentRetryService.retryUnsynchronizedAttachmentArtifact(attachmentArtifactId, input);
                    if (result instanceof Failure<ExtAttachmentArtifact> failure) {
                        errors.add(failure.message());
                    }
                }

                // Example: two failing ids with messages 'x' and 'y' yield an ErrorPayload reading
                // 'x, y', and nothing is dispatched.
                if (!errors.isEmpty()) {
                    return new ErrorPayload(input.id(), String.join(", ", errors));
                } else {
                    // The editing context receives the input only when every retry succeeded.
                    editingContextDispatcher.dispatchMutation(input.editingContextId(), input);
                    return new RetryUnsynchronizedAttachmentsSuccessPayload(input.id());
                }
            } catch (AuthenticationRequired e) {
                // Whatever the handler builds becomes the payload; the check below then chooses
                // warn or info from its type.
                return this.authenticationRequiredHandler.toPayload(e, input.id());
            }
        }, input);

        // Warn logging is unguarded; the success message is formatted only when info is enabled.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to retry attachments failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), errorPayload));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("%s - Request '%s' to retry attachments successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), payload));
            }
        }
        return payload;
    }
}
