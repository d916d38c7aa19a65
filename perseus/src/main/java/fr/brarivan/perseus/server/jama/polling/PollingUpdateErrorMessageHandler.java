/*
 * Answers a PollingUpdateErrorMessageInput in an editing context with two sink emissions. First it
 * emits a PROJECT_SETTINGS_CHANGE change description for the input's projectId, carrying the input
 * itself. Then it completes the payload sink with a payload whose id is the input id. A failed
 * emission does not raise an error; its result is only passed to SinksUtil.logEmitResult.
 */
package fr.brarivan.perseus.server.jama.polling;

import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

@Component
public class PollingUpdateErrorMessageHandler implements IEditingContextEventHandler {

    @Override
    public boolean canHandle(IEditingContext editingContext, IInput input) {
        return input instanceof PollingUpdateErrorMessageInput;
    }

    @Override
    public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext,
            IInput input) {
        PollingUpdateErrorMessageInput pollingUpdateOslcAssociationInput = (PollingUpdateErrorMessageInput) input;

        Sinks.EmitResult changeDescEmitResult = changeDescriptionSink
                .tryEmitNext(new ChangeDescription("PROJECT_SETTINGS_CHANGE",
                        pollingUpdateOslcAssociationInput.projectId(), pollingUpdateOslcAssociationInput));
        SinksUtil.logEmitResult(changeDescEmitResult, input, "Change Description sink");

        Sinks.EmitResult payloadEmitResult = payloadSink
                .tryEmitValue((IPayload) pollingUpdateOslcAssociationInput::id);
        SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
    }
}
