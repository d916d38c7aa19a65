/*
 * Handles baseline-created inputs sent to an editing context by publishing a HISTORY_CHANGE change
 * description that carries the input. Downstream listeners can then read the created baseline from
 * it. The handler does not write to the payload sink. It only reports the emission outcome through
 * the shared sink logging helper.
 */
package fr.brarivan.perseus.server.app.services.versioning;

import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

@Component
public class BaselineCreatedEventHandler implements IEditingContextEventHandler {

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		// Selection depends only on the input's type, so any editing context that receives such an
		// input accepts it.
		return input instanceof BaselineCreatedInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink,
			IEditingContext editingContext, IInput input) {
		// tryEmitNext does not throw when emission fails; it returns a failure result instead, so
		// that result must be passed on to be logged.
		Sinks.EmitResult cdEmitResult = changeDescriptionSink
				.tryEmitNext(new ChangeDescription("HISTORY_CHANGE", editingContext.getId(), input));
		SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");
	}

}
