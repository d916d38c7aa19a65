/*
 * Handles a RetryOslcLinksInput by emitting a LINK_CHANGE notification for the input's model, then
 * a payload echoing the input's id. Because RetryOslcLinksInput also implements
 * IModelOslcLinksInput, getRepresentationConfigId can derive the source id from its model id.
 * Canhandle must have accepted the input before handle is called, since handle casts it directly.
 * Both emission outcomes are passed to SinksUtil.logEmitResult.
 */
package fr.brarivan.perseus.server.oslc.handlers;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.RetryOslcLinksInput;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

/**
 * Event handler for {@link RetryOslcLinksInput} input.
 * 
 */
@Component
public class RetryOslcLinksEventHandler implements IEditingContextEventHandler {

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		// Rejects null and every other input type.
		return input instanceof RetryOslcLinksInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, IInput input) {

		final RetryOslcLinksInput retryOslcLinksInput = (RetryOslcLinksInput) input;
		// The retry is announced with the same LINK_CHANGE kind and model key that other link
		// operations use.
		final Sinks.EmitResult cdEmitResult = changeDescriptionSink
				.tryEmitNext(new ChangeDescription("LINK_CHANGE", getRepresentationConfigId(retryOslcLinksInput), retryOslcLinksInput));
		SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");

		// The payload is emitted even if the change emission failed.
		final Sinks.EmitResult payloadEmitResult = payloadSink.tryEmitValue(retryOslcLinksInput::id);
		SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
	}

	/**
	 * Converts the model id with PerseusRepresentationUtils.toModelRepId.
	 */
	public String getRepresentationConfigId(IModelOslcLinksInput input) {
		return PerseusRepresentationUtils.toModelRepId(input.modelId());
	}

}
