/*
 * Answers a PollingUpdateOslcLinksInput by emitting a LINK_CHANGE change description, carrying the
 * input, to the model representation derived from the input's modelId. It then completes the
 * payload sink with a payload holding the input id. Emission results are logged through SinksUtil
 * instead of being raised.
 */
package fr.brarivan.perseus.server.jama.polling;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

@Component
public class PollingUpdateOslcLinksEventHandler implements IEditingContextEventHandler {

    @Override
    public boolean canHandle(IEditingContext editingContext, IInput input) {
        return input instanceof PollingUpdateOslcLinksInput;
    }

    @Override
    public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink,
            IEditingContext editingContext, IInput input) {
        PollingUpdateOslcLinksInput pollingUpdateInput = (PollingUpdateOslcLinksInput) input;

        Sinks.EmitResult changeDescEmitResult = changeDescriptionSink
                .tryEmitNext(new ChangeDescription("LINK_CHANGE", this.getRepresentationConfigId(pollingUpdateInput), pollingUpdateInput));

        SinksUtil.logEmitResult(changeDescEmitResult, input, "Change Description sink");

        // The cast turns the method reference into an IPayload whose id is the input's id.
        Sinks.EmitResult payloadEmitResult = payloadSink.tryEmitValue((IPayload) pollingUpdateInput::id);
        SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
    }

    /**
     * Accepts any IModelOslcLinksInput and maps its numeric model id to the representation id
     * through PerseusRepresentationUtils.toModelRepId.
     */
    public String getRepresentationConfigId(IModelOslcLinksInput input) {
        return PerseusRepresentationUtils.toModelRepId(input.modelId());
    }
}
