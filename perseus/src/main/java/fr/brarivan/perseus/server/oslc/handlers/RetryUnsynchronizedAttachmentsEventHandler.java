/*
 * Handles a RetryUnsynchronizedAttachmentsInput by emitting an ATTACHMENT_CHANGE notification for
 * the input's model, then replying to the caller. The source id of the change comes from
 * getRepresentationConfigId, which maps the input's model id to a representation id. Handle casts
 * the input unconditionally and so depends on canHandle having returned true. Afterwards a payload
 * whose id equals the input's id is emitted. Both outcomes go to SinksUtil.logEmitResult.
 */
package fr.brarivan.perseus.server.oslc.handlers;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.services.api.attachments.RetryUnsynchronizedAttachmentsInput;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

/**
 * Event handler for {@link RetryUnsynchronizedAttachmentsInput} input.
 * 
 */
@Component
public class RetryUnsynchronizedAttachmentsEventHandler implements IEditingContextEventHandler {

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		// Accepts only RetryUnsynchronizedAttachmentsInput; null is refused.
		return input instanceof RetryUnsynchronizedAttachmentsInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, IInput input) {

		final RetryUnsynchronizedAttachmentsInput retryUnsynchronizedAttachmentsInput = (RetryUnsynchronizedAttachmentsInput) input;
		// Uses the same ATTACHMENT_CHANGE kind and model key as attachment deletion, so both end
		// in the same kind of notification.
		final Sinks.EmitResult cdEmitResult = changeDescriptionSink
				.tryEmitNext(new ChangeDescription("ATTACHMENT_CHANGE", getRepresentationConfigId(retryUnsynchronizedAttachmentsInput), retryUnsynchronizedAttachmentsInput));
		SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");

		// Emitted after, and independently of, the change emission.
		final Sinks.EmitResult payloadEmitResult = payloadSink.tryEmitValue(retryUnsynchronizedAttachmentsInput::id);
		SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
	}

	/**
	 * The parameter is typed to this input class and returns
	 * PerseusRepresentationUtils.toModelRepId of its model id.
	 */
	public String getRepresentationConfigId(RetryUnsynchronizedAttachmentsInput input) {
		return PerseusRepresentationUtils.toModelRepId(input.modelId());
	}

}
