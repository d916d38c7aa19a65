// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.graphql.api;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;

import reactor.core.publisher.Flux;

/**
 * Gives the stream of payloads of one representation of an editing context.
 */
public interface IEventProcessorSubscriptionProvider {

    Flux<IPayload> getSubscription(String editingContextId, String representationId, IInput input);
}
