/*
 * Handles a DeleteExtAttachmentsInput by emitting an ATTACHMENT_CHANGE notification for the model
 * the attachments belong to, then answering the caller. The source id of the change is derived
 * from the input's model id through getRepresentationConfigId. Handle must only run after
 * canHandle accepted the input, since it casts unconditionally. A payload echoing the input's id
 * follows.
 */
package fr.brarivan.perseus.server.oslc.handlers;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.services.api.attachments.DeleteExtAttachmentsInput;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

/**
 * Event handler for {@link DeleteExtAttachmentsInput} input.
 * 
 */
@Component
public class DeleteExtAttachmentsEventHandler implements IEditingContextEventHandler {

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		// Only DeleteExtAttachmentsInput instances are accepted; null yields false.
		return input instanceof DeleteExtAttachmentsInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, IInput input) {

		final DeleteExtAttachmentsInput deleteExtAttachmentsInput = (DeleteExtAttachmentsInput) input;
		// The change is keyed by the model's representation id, not by a project id.
		final Sinks.EmitResult cdEmitResult = changeDescriptionSink.tryEmitNext(new ChangeDescription("ATTACHMENT_CHANGE",
				getRepresentationConfigId(deleteExtAttachmentsInput), deleteExtAttachmentsInput));
		SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");

		// Runs even if the change emission failed; the payload's id is the input's id.
		final Sinks.EmitResult payloadEmitResult = payloadSink.tryEmitValue(deleteExtAttachmentsInput::id);
		SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
	}

	/**
	 * Maps the input's model id to a representation id via
	 * PerseusRepresentationUtils.toModelRepId; public and side-effect free here.
	 */
	public String getRepresentationConfigId(DeleteExtAttachmentsInput input) {
		return PerseusRepresentationUtils.toModelRepId(input.modelId());
	}

}
