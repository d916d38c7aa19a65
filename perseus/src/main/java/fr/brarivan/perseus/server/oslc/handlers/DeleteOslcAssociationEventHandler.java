/*
 * Handles a DeleteOslcAssociationInput by announcing a PROJECT_SETTINGS_CHANGE for the input's
 * project and then replying with a payload whose id is the input's id. Handle casts without
 * checking, so it depends on canHandle having returned true for the same input. Each emission's
 * EmitResult is passed to SinksUtil.logEmitResult with a label naming the sink.
 */
package fr.brarivan.perseus.server.oslc.handlers;

import fr.brarivan.perseus.server.oslc.api.graphql.DeleteOslcAssociationInput;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

/**
 * Event handler for {@link DeleteOslcAssociationInput} input.
 * 
 */
@Component
public class DeleteOslcAssociationEventHandler implements IEditingContextEventHandler {

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		// A null input fails instanceof and is therefore rejected.
		return input instanceof DeleteOslcAssociationInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, IInput input) {

		final DeleteOslcAssociationInput deleteOslcAssociationInput = (DeleteOslcAssociationInput) input;
		// Keyed by project id, as for association creation, so both operations produce the same
		// kind of change.
		final Sinks.EmitResult cdEmitResult = changeDescriptionSink.tryEmitNext(new ChangeDescription("PROJECT_SETTINGS_CHANGE", deleteOslcAssociationInput.projectId(), deleteOslcAssociationInput));
		SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");

		// Executes regardless of the previous emission's outcome.
		final Sinks.EmitResult payloadEmitResult = payloadSink.tryEmitValue(deleteOslcAssociationInput::id);
		SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
	}

}
