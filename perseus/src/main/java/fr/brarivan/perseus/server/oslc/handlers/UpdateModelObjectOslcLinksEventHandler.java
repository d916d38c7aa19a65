/*
 * Handles an UpdateModelObjectOslcLinksInput by emitting a LINK_CHANGE notification scoped to one
 * object inside a model, then a payload echoing the input's id. Unlike the model-level link
 * handlers, the source id is built from both the model id and the object id through
 * PerseusRepresentationUtils.toModelObjectRepId. Handle casts without checking, so canHandle must
 * have accepted the input first.
 */
package fr.brarivan.perseus.server.oslc.handlers;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.oslc.api.IModelObjectOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateModelObjectOslcLinksInput;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

/**
 * Event handler for {@link UpdateModelObjectOslcLinksInput} input.
 * 
 */
@Component
public class UpdateModelObjectOslcLinksEventHandler implements IEditingContextEventHandler {

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		// instanceof excludes null and every other input type.
		return input instanceof UpdateModelObjectOslcLinksInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, IInput input) {

		final UpdateModelObjectOslcLinksInput umoolInput = (UpdateModelObjectOslcLinksInput) input;
		// The cast variable supplies the ids, but the uncast input is attached to the change; both
		// refer to the same object.
		final Sinks.EmitResult cdEmitResult = changeDescriptionSink.tryEmitNext(new ChangeDescription("LINK_CHANGE", getRepresentationConfigId(umoolInput), input));
		SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");

		// Uses the uncast input's id method, which gives the same id as the cast variable's. Runs
		// even if the change emission failed.
		final Sinks.EmitResult payloadEmitResult = payloadSink.tryEmitValue(input::id);
		SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
	}

	/**
	 * Both model id and object id feed the key, so changes to different objects in the same model
	 * get different source ids.
	 */
	public String getRepresentationConfigId(IModelObjectOslcLinksInput input) {
		return PerseusRepresentationUtils.toModelObjectRepId(input.modelId(), input.objectId());
	}

}
