/*
 * Handles OSLC association message inputs by emitting a change description that carries the input,
 * then answering with a payload built from the input's id.
 */
package fr.brarivan.perseus.server.oslc.handlers;

import fr.brarivan.perseus.server.oslc.api.OslcAssociationMessageInput;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

@Component
public class OslcAssociationMessageHandler implements IEditingContextEventHandler {

    @Override
    public boolean canHandle(IEditingContext editingContext, IInput input) {
        // The handler is chosen by the input's type alone; the editing context is not consulted.
        return input instanceof OslcAssociationMessageInput;
    }

    @Override
    public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink,
                       IEditingContext editingContext, IInput input) {
        // The change description has the fixed kind PROJECT_SETTINGS_CHANGE and the editing
        // context id, with the raw input attached. tryEmitNext reports failure through its
        // returned result rather than by throwing.
        var cdEmitResult = changeDescriptionSink.tryEmitNext(new ChangeDescription("PROJECT_SETTINGS_CHANGE", editingContext.getId(), input));
        SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");
        // The method reference makes the input's id method serve as the payload.
        var payloadEmitResult = payloadSink.tryEmitValue(input::id);
        SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
    }
}
