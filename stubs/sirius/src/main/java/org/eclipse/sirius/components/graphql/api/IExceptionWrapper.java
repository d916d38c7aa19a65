// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.graphql.api;

import graphql.relay.Connection;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Runs the work of a data fetcher, giving a chance to turn exceptions into answers.
 */
public interface IExceptionWrapper {

    IPayload wrap(Supplier<IPayload> payloadSupplier, IInput input);

    Flux<IPayload> wrapFlux(Supplier<Flux<IPayload>> payloadFluxSupplier, IInput input);

    Mono<IPayload> wrapMono(Supplier<Mono<IPayload>> payloadMonoSupplier, IInput input);

    <T> List<T> wrapList(Supplier<List<T>> objectListSupplier);

    <T> Connection<T> wrapConnection(Supplier<Connection<T>> objectConnectionSupplier);
}
