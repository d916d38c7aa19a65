/*
 * Handles OslcLinkService.ModelSaveInputAdapter inputs, a type nested in the link service that
 * serves both as an IInput and as an IModelOslcLinksInput. Handle casts the input, emits one
 * LINK_CHANGE ChangeDescription keyed by the representation id of the adapter's model, then emits
 * a payload whose id is the adapter's id. Each EmitResult is handed to SinksUtil.logEmitResult.
 * Canhandle must accept the input first, or the cast fails.
 */
package fr.brarivan.perseus.server.oslc.handlers;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.services.OslcLinkService;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

/**
 * Event handler for {@link OslcLinkService.ModelSaveInputAdapter} input.
 * 
 */
@Component
public class ModelSaveInputAdapterEventHandler implements IEditingContextEventHandler {

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		// The nested adapter type is the only input accepted; null is rejected by instanceof.
		return input instanceof OslcLinkService.ModelSaveInputAdapter;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, IInput input) {

		final OslcLinkService.ModelSaveInputAdapter modelSaveInput = (OslcLinkService.ModelSaveInputAdapter) input;
		// The adapter is passed to getRepresentationConfigId as an IModelOslcLinksInput, so its
		// model id selects the source id.
		final Sinks.EmitResult cdEmitResult = changeDescriptionSink.tryEmitNext(new ChangeDescription("LINK_CHANGE", getRepresentationConfigId(modelSaveInput), modelSaveInput));
		SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");

		// Follows the change emission whether or not that succeeded.
		final Sinks.EmitResult payloadEmitResult = payloadSink.tryEmitValue(modelSaveInput::id);
		SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
	}

	/**
	 * Same mapping as the other link handlers: the model id goes through
	 * PerseusRepresentationUtils.toModelRepId.
	 */
	public String getRepresentationConfigId(IModelOslcLinksInput input) {
		return PerseusRepresentationUtils.toModelRepId(input.modelId());
	}

}
