// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.starter;

import java.util.Objects;

import org.eclipse.sirius.components.collaborative.api.IEditingContextEventProcessorRegistry;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.domain.services.api.IMessageService;

import reactor.core.publisher.Mono;

/**
 * Hands the input to the event processor of its editing context at once (callers may not subscribe to the answer),
 * and answers with the payload that the processor emits, or with a not-found error for an unknown editing context.
 */
public class EditingContextDispatcher implements IEditingContextDispatcher {

    private final IEditingContextEventProcessorRegistry editingContextEventProcessorRegistry;

    private final IMessageService messageService;

    public EditingContextDispatcher(IEditingContextEventProcessorRegistry editingContextEventProcessorRegistry, IMessageService messageService) {
        this.editingContextEventProcessorRegistry = Objects.requireNonNull(editingContextEventProcessorRegistry);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public Mono<IPayload> dispatchMutation(String editingContextId, IInput input) {
        return this.editingContextEventProcessorRegistry.getOrCreateEditingContextEventProcessor(editingContextId)
                .map(processor -> processor.handle(input))
                .orElseGet(() -> Mono.just(new ErrorPayload(input.id(), this.messageService.notFound())));
    }
}
