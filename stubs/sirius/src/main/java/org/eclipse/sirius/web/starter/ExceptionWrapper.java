// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.starter;

import graphql.relay.Connection;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Runs the work as it is: exceptions go on to the GraphQL exception handler.
 */
public class ExceptionWrapper implements IExceptionWrapper {

    @Override
    public IPayload wrap(Supplier<IPayload> payloadSupplier, IInput input) {
        return payloadSupplier.get();
    }

    @Override
    public Flux<IPayload> wrapFlux(Supplier<Flux<IPayload>> payloadFluxSupplier, IInput input) {
        return payloadFluxSupplier.get();
    }

    @Override
    public Mono<IPayload> wrapMono(Supplier<Mono<IPayload>> payloadMonoSupplier, IInput input) {
        return payloadMonoSupplier.get();
    }

    @Override
    public <T> List<T> wrapList(Supplier<List<T>> objectListSupplier) {
        return objectListSupplier.get();
    }

    @Override
    public <T> Connection<T> wrapConnection(Supplier<Connection<T>> objectConnectionSupplier) {
        return objectConnectionSupplier.get();
    }
}
