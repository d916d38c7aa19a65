/*
 * Answers a model save input on an editing context by emitting a semantic change description and
 * then a payload carrying the input's id, logging each emit result instead of throwing on failure.
 */
package fr.brarivan.perseus.server.services.jobs;

import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

/**
 * Handles {@link ModelSaveInput} inputs.
 * 
 *
 */
@Component
public class ModelSaveEventHandler implements IEditingContextEventHandler {

	public boolean canHandle(IEditingContext editingContext, IInput input) {
		return input instanceof ModelSaveInput;
	}

	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink,
			IEditingContext editingContext, IInput input) {
		// tryEmitNext returns a result instead of throwing on failure; the next line only logs it,
		// so a rejected emit is not retried.
		var cdEmitResult = changeDescriptionSink
				.tryEmitNext(new ChangeDescription("SEMANTIC_CHANGE", editingContext.getId(), input));
		SinksUtil.logEmitResult(cdEmitResult, input, "Change Description Sink");

		// The payload is a lambda implementing IPayload whose id is the input's id.
		var payloadEmitResult = payloadSink.tryEmitValue((IPayload) input::id);
		SinksUtil.logEmitResult(payloadEmitResult, input, "Payload Sink");

	}

}
