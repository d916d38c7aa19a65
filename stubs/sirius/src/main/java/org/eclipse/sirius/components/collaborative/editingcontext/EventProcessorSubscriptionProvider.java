// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.editingcontext;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.collaborative.api.IEditingContextEventProcessorRegistry;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessor;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessorFluxCustomizer;
import org.eclipse.sirius.components.collaborative.representations.api.IEventProcessorSubscriptionSchedulerProvider;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IEventProcessorSubscriptionProvider;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/**
 * Subscribes to the event processor of a representation of an editing context; the flux customizers that can
 * handle the subscription change its stream, in their order.
 */
@Service
public class EventProcessorSubscriptionProvider implements IEventProcessorSubscriptionProvider {

    private final IEditingContextEventProcessorRegistry editingContextEventProcessorRegistry;

    private final List<IRepresentationEventProcessorFluxCustomizer> representationEventProcessorFluxCustomizers;

    private final IEventProcessorSubscriptionSchedulerProvider eventProcessorSubscriptionSchedulerProvider;

    public EventProcessorSubscriptionProvider(IEditingContextEventProcessorRegistry editingContextEventProcessorRegistry,
            List<IRepresentationEventProcessorFluxCustomizer> representationEventProcessorFluxCustomizers, IEventProcessorSubscriptionSchedulerProvider eventProcessorSubscriptionSchedulerProvider) {
        this.editingContextEventProcessorRegistry = Objects.requireNonNull(editingContextEventProcessorRegistry);
        this.representationEventProcessorFluxCustomizers = Objects.requireNonNull(representationEventProcessorFluxCustomizers);
        this.eventProcessorSubscriptionSchedulerProvider = Objects.requireNonNull(eventProcessorSubscriptionSchedulerProvider);
    }

    @Override
    public Flux<IPayload> getSubscription(String editingContextId, String representationId, IInput input) {
        return this.editingContextEventProcessorRegistry.getOrCreateEditingContextEventProcessor(editingContextId)
                .flatMap(editingContextEventProcessor -> editingContextEventProcessor.acquireRepresentationEventProcessor(representationId, input)
                        .map(processor -> {
                            Flux<IPayload> flux = this.customize(editingContextId, representationId, input, processor);
                            if (editingContextEventProcessor instanceof EditingContextEventProcessor counting) {
                                flux = counting.getOutputEvents(representationId, processor, flux);
                            }
                            return flux;
                        }))
                .map(flux -> flux.publishOn(this.eventProcessorSubscriptionSchedulerProvider.getScheduler()))
                .orElse(Flux.empty());
    }

    private Flux<IPayload> customize(String editingContextId, String representationId, IInput input, IRepresentationEventProcessor processor) {
        Flux<IPayload> flux = processor.getOutputEvents(input);
        for (var customizer : this.representationEventProcessorFluxCustomizers) {
            if (customizer.canHandle(editingContextId, representationId, input, processor)) {
                flux = customizer.customize(editingContextId, representationId, input, processor, flux);
            }
        }
        return flux;
    }
}
