/*
 * Turns a CreateOslcAssociationInput into a project-settings change notification and a reply for
 * the caller. The editing-context framework asks canHandle first. The cast in handle relies on
 * that check. Handle then emits one ChangeDescription of kind PROJECT_SETTINGS_CHANGE, keyed by
 * the input's project id, followed by one payload carrying the input's id.
 */
package fr.brarivan.perseus.server.oslc.handlers;

import fr.brarivan.perseus.server.oslc.api.graphql.CreateOslcAssociationInput;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

/**
 * Event handler for {@link CreateOslcAssociationInput} input.
 * 
 */
@Component
public class CreateOslcAssociationEventHandler implements IEditingContextEventHandler {

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		// instanceof is false for null, so a null input is never claimed; the editing context
		// plays no part in the decision.
		return input instanceof CreateOslcAssociationInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, IInput input) {

		final CreateOslcAssociationInput createOslcAssociationInput = (CreateOslcAssociationInput) input;
		// The input itself rides along in the change description; tryEmitNext reports a failed
		// emission through the returned EmitResult rather than by throwing.
		final Sinks.EmitResult cdEmitResult = changeDescriptionSink.tryEmitNext(new ChangeDescription("PROJECT_SETTINGS_CHANGE", createOslcAssociationInput.projectId(), createOslcAssociationInput));
		SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");

		// A failed change-description emission does not stop this step; the payload is a lambda
		// over the input's id method, so its id equals the request's id.
		final Sinks.EmitResult payloadEmitResult = payloadSink.tryEmitValue(createOslcAssociationInput::id);
		SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
	}

}
