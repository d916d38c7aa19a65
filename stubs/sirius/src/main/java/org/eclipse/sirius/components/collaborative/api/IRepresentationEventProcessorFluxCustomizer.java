// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.api;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;

import reactor.core.publisher.Flux;

/**
 * Changes the stream that a representation event processor gives to a subscriber.
 */
public interface IRepresentationEventProcessorFluxCustomizer {

    boolean canHandle(String editingContextId, String representationId, IInput input, IRepresentationEventProcessor representationEventProcessor);

    Flux<IPayload> customize(String editingContextId, String representationId, IInput input, IRepresentationEventProcessor representationEventProcessor, Flux<IPayload> outputEvents);
}
