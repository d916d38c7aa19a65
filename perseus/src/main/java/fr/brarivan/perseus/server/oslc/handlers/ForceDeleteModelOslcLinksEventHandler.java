/*
 * Handles a ForceDeleteModelOslcLinksInput by emitting a LINK_CHANGE notification for the model
 * named in the input and then replying to the caller. The input type also implements
 * IModelOslcLinksInput, which lets getRepresentationConfigId derive the change's source id from
 * its model id. Handle casts without checking and so requires a prior true result from canHandle.
 * The payload sent afterwards carries the input's id.
 */
package fr.brarivan.perseus.server.oslc.handlers;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.ForceDeleteModelOslcLinksInput;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

/**
 * Event handler for {@link ForceDeleteModelOslcLinksInput} input.
 * 
 */
@Component
public class ForceDeleteModelOslcLinksEventHandler implements IEditingContextEventHandler {

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		// Accepts only ForceDeleteModelOslcLinksInput; null gives false.
		return input instanceof ForceDeleteModelOslcLinksInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, IInput input) {

		final ForceDeleteModelOslcLinksInput forceDeleteOslcLinksInput = (ForceDeleteModelOslcLinksInput) input;
		// The source id is the model's representation id, so the change targets that model rather
		// than a project.
		final Sinks.EmitResult cdEmitResult = changeDescriptionSink.tryEmitNext(new ChangeDescription("LINK_CHANGE", getRepresentationConfigId(forceDeleteOslcLinksInput), forceDeleteOslcLinksInput));
		SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");

		// Sent even if the change emission failed; Sinks.One accepts a single value, so this is
		// the only reply.
		final Sinks.EmitResult payloadEmitResult = payloadSink.tryEmitValue(forceDeleteOslcLinksInput::id);
		SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
	}

	/**
	 * Accepts any IModelOslcLinksInput and returns PerseusRepresentationUtils.toModelRepId of its
	 * model id.
	 */
	public String getRepresentationConfigId(IModelOslcLinksInput input) {
		return PerseusRepresentationUtils.toModelRepId(input.modelId());
	}

}
