// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.editingcontext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventProcessor;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessor;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessorFactory;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.IRepresentationInput;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

/**
 * Handles the inputs of one editing context, one at a time: an input for a representation goes to that
 * representation's event processor, any other input to the first event handler that can handle it. The changes
 * that the handling describes then refresh every representation of the editing context.
 */
public class EditingContextEventProcessor implements IEditingContextEventProcessor {

    private final Logger logger = LoggerFactory.getLogger(EditingContextEventProcessor.class);

    private final IEditingContext editingContext;

    private final List<IEditingContextEventHandler> editingContextEventHandlers;

    private final List<IRepresentationEventProcessorFactory> representationEventProcessorFactories;

    private final IMessageService messageService;

    private final Map<String, RepresentationEventProcessorEntry> representationEventProcessors = new ConcurrentHashMap<>();

    public EditingContextEventProcessor(IEditingContext editingContext, List<IEditingContextEventHandler> editingContextEventHandlers,
            List<IRepresentationEventProcessorFactory> representationEventProcessorFactories, IMessageService messageService) {
        this.editingContext = Objects.requireNonNull(editingContext);
        this.editingContextEventHandlers = Objects.requireNonNull(editingContextEventHandlers);
        this.representationEventProcessorFactories = Objects.requireNonNull(representationEventProcessorFactories);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public String getEditingContextId() {
        return this.editingContext.getId();
    }

    /**
     * This stub handles the input at once on the calling thread, one input at a time under this
     * object's lock, so the returned Mono has already finished; Sirius instead queues each input
     * and handles it later on the editing context's own executor.
     */
    @Override
    public synchronized Mono<IPayload> handle(IInput input) {
        Sinks.One<IPayload> payloadSink = Sinks.one();
        Sinks.Many<ChangeDescription> changeDescriptionSink = Sinks.many().replay().all();

        try {
            if (input instanceof IRepresentationInput representationInput) {
                var entry = this.representationEventProcessors.get(representationInput.representationId());
                if (entry != null) {
                    entry.processor().handle(payloadSink, changeDescriptionSink, representationInput);
                } else {
                    payloadSink.tryEmitValue(new ErrorPayload(input.id(), this.messageService.notFound()));
                }
            } else {
                var optionalHandler = this.editingContextEventHandlers.stream().filter(handler -> handler.canHandle(this.editingContext, input)).findFirst();
                if (optionalHandler.isPresent()) {
                    optionalHandler.get().handle(payloadSink, changeDescriptionSink, this.editingContext, input);
                } else {
                    this.logger.warn("No handler found for the input {} in the editing context {}", input, this.editingContext.getId());
                    payloadSink.tryEmitValue(new ErrorPayload(input.id(), this.messageService.unexpectedError()));
                }
            }
        } catch (RuntimeException exception) {
            this.logger.warn("The input {} failed in the editing context {}", input, this.editingContext.getId(), exception);
            payloadSink.tryEmitValue(new ErrorPayload(input.id(), this.messageService.unexpectedError()));
        }

        changeDescriptionSink.tryEmitComplete();
        List<ChangeDescription> changeDescriptions = new ArrayList<>();
        changeDescriptionSink.asFlux().subscribe(changeDescriptions::add);
        changeDescriptions.forEach(this::refreshRepresentations);

        payloadSink.tryEmitEmpty();
        return payloadSink.asMono();
    }

    private void refreshRepresentations(ChangeDescription changeDescription) {
        for (var entry : this.representationEventProcessors.values()) {
            try {
                entry.processor().refresh(changeDescription);
            } catch (RuntimeException exception) {
                this.logger.warn("The representation could not be refreshed after {}", changeDescription, exception);
            }
        }
    }

    /**
     * Gives the event processor of the representation, created by the first factory that can handle it if there is
     * none yet. Each subscription to the processor's events keeps it; when the last one ends, the processor is
     * disposed.
     */
    @Override
    public synchronized Optional<IRepresentationEventProcessor> acquireRepresentationEventProcessor(String representationId, IInput input) {
        var entry = this.representationEventProcessors.get(representationId);
        if (entry == null) {
            entry = this.representationEventProcessorFactories.stream()
                    .filter(factory -> factory.canHandle(this.editingContext, representationId))
                    .findFirst()
                    .flatMap(factory -> factory.createRepresentationEventProcessor(this.editingContext, representationId))
                    .map(processor -> new RepresentationEventProcessorEntry(processor, new AtomicInteger()))
                    .orElse(null);
            if (entry != null) {
                this.representationEventProcessors.put(representationId, entry);
            }
        }
        return Optional.ofNullable(entry).map(RepresentationEventProcessorEntry::processor);
    }

    /**
     * The events of the representation for one subscriber, counted so the processor goes away with its last
     * subscriber.
     */
    public Flux<IPayload> getOutputEvents(String representationId, IRepresentationEventProcessor processor, Flux<IPayload> outputEvents) {
        return outputEvents
                .doOnSubscribe(subscription -> this.subscribers(representationId, processor).ifPresent(AtomicInteger::incrementAndGet))
                .doFinally(signal -> this.release(representationId, processor));
    }

    private Optional<AtomicInteger> subscribers(String representationId, IRepresentationEventProcessor processor) {
        return Optional.ofNullable(this.representationEventProcessors.get(representationId)).filter(entry -> entry.processor() == processor).map(RepresentationEventProcessorEntry::subscribers);
    }

    private synchronized void release(String representationId, IRepresentationEventProcessor processor) {
        var entry = this.representationEventProcessors.get(representationId);
        if (entry != null && entry.processor() == processor && entry.subscribers().decrementAndGet() <= 0) {
            this.representationEventProcessors.remove(representationId);
            processor.dispose();
        }
    }

    @Override
    public synchronized void dispose() {
        this.representationEventProcessors.values().forEach(entry -> entry.processor().dispose());
        this.representationEventProcessors.clear();
    }

    private record RepresentationEventProcessorEntry(IRepresentationEventProcessor processor, AtomicInteger subscribers) {
    }
}
