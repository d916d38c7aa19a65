// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.representations;

import org.eclipse.sirius.components.collaborative.api.ISubscriptionManager;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * Gives each subscriber a stream that stays open until the manager is disposed.
 */
public class SubscriptionManager implements ISubscriptionManager {

    private final Sinks.Empty<Void> disposed = Sinks.empty();

    @Override
    public Flux<IPayload> getFlux(IInput input) {
        return this.disposed.asMono().thenMany(Flux.<IPayload> empty());
    }

    @Override
    public void dispose() {
        this.disposed.tryEmitEmpty();
    }
}
