/*
 * Handles form events that change which widget a user is focused on. The form event processor
 * calls canHandle first, and it accepts only UpdateWidgetFocusInput. For that input, handle passes
 * the input to the widget subscription manager. It then answers the caller with a success payload
 * and emits a FOCUS_CHANGE change description for the representation.
 */
package fr.brarivan.ocp.application.markers.handlers;

import fr.brarivan.ocp.application.markers.dto.UpdateWidgetFocusInput;
import fr.brarivan.ocp.application.markers.dto.UpdateWidgetFocusSuccessPayload;
import fr.brarivan.ocp.application.markers.subscribers.IWidgetSubscriptionManager;

import java.util.Objects;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.forms.api.IFormEventHandler;
import org.eclipse.sirius.components.collaborative.forms.api.IFormInput;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.forms.Form;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Sinks;

@Service
public class UpdateWidgetFocusHandler implements IFormEventHandler {
    private final Logger logger = LoggerFactory.getLogger(UpdateWidgetFocusHandler.class);

    private final IWidgetSubscriptionManager widgetSubscriptionManager;

    public UpdateWidgetFocusHandler(IWidgetSubscriptionManager widgetSubscriptionManager) {
        this.widgetSubscriptionManager = Objects.requireNonNull(widgetSubscriptionManager);
    }

    @Override
    public boolean canHandle(IFormInput formInput) {
        return formInput instanceof UpdateWidgetFocusInput;
    }

    @Override
    public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, Form form, IFormInput formInput) {
        // The pattern match both guards and casts; any other input type leaves both sinks
        // untouched, so no payload is emitted at all.
        if (formInput instanceof UpdateWidgetFocusInput updateWidgetFocusInput) {
            // The manager is told before the payload is emitted, so the caller's success answer
            // follows the focus update.
            this.widgetSubscriptionManager.sendFocusUpdate(updateWidgetFocusInput);
            payloadSink.tryEmitValue(new UpdateWidgetFocusSuccessPayload(updateWidgetFocusInput.id(), updateWidgetFocusInput.widgetId()));
            // The change description targets the input's representation id and carries the whole
            // input as its parameter.
            changeDescriptionSink.tryEmitNext(new ChangeDescription("FOCUS_CHANGE", updateWidgetFocusInput.representationId(), updateWidgetFocusInput));
        }
    }

}
