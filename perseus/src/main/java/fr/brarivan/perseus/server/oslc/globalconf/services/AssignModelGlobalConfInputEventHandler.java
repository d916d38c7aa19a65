/*
 * Reacts inside an editing context to an AssignModelGlobalConfInput, the input GlobalConfService
 * dispatches after storing a model's configuration. It publishes a semantic change for that
 * editing context so that subscribers are notified. It then answers with a payload whose id is the
 * input's id. Emission failures on either sink are only logged and never thrown.
 */
package fr.brarivan.perseus.server.oslc.globalconf.services;

import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.AssignModelGlobalConfInput;
import fr.brarivan.perseus.server.util.SinksUtil;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.ChangeKind;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

@Component
public class AssignModelGlobalConfInputEventHandler implements IEditingContextEventHandler {

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		// Selection depends on the input type alone; the editing context is not inspected.
		return input instanceof AssignModelGlobalConfInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink,
			IEditingContext editingContext, IInput input) {
		// Dispatch an event for GraphQL subscriptions
		Sinks.EmitResult cdEmitResult = changeDescriptionSink
				.tryEmitNext(new ChangeDescription(ChangeKind.SEMANTIC_CHANGE, editingContext.getId(), input));
		// tryEmitNext reports failure through its result instead of throwing, so a failed change
		// emission still lets the payload below be emitted.
		SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");

		// Return a payload for the mutation
		Sinks.EmitResult payloadEmitResult = payloadSink.tryEmitValue(input::id);
		// The input::id lambda serves as the IPayload, which this code needs to be a single-method
		// interface. A Sinks.One accepts one value, so a second emission would only return a
		// failure result.
		SinksUtil.logEmitResult(payloadEmitResult, input, "Payload sink");
	}

}
