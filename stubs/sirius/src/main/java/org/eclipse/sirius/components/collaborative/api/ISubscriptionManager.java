// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.api;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;

import reactor.core.publisher.Flux;

/**
 * Keeps the subscriptions to one representation.
 */
public interface ISubscriptionManager {

    Flux<IPayload> getFlux(IInput input);

    void dispose();
}
