// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.api;

import java.util.Optional;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;

import reactor.core.publisher.Mono;

/**
 * Handles the inputs of one editing context and keeps the event processors of its representations.
 */
public interface IEditingContextEventProcessor {

    String getEditingContextId();

    Mono<IPayload> handle(IInput input);

    Optional<IRepresentationEventProcessor> acquireRepresentationEventProcessor(String representationId, IInput input);

    void dispose();
}
