// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.editingcontext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventProcessor;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventProcessorRegistry;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessorFactory;
import org.eclipse.sirius.components.core.api.IEditingContextSearchService;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.SemanticDataDeletedEvent;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Keeps one event processor per editing context, created with the editing context that the editing context search
 * service finds for its id.
 */
@Service
public class EditingContextEventProcessorRegistry implements IEditingContextEventProcessorRegistry {

    private final IEditingContextSearchService editingContextSearchService;

    private final List<IEditingContextEventHandler> editingContextEventHandlers;

    private final List<IRepresentationEventProcessorFactory> representationEventProcessorFactories;

    private final IMessageService messageService;

    private final Map<String, IEditingContextEventProcessor> editingContextEventProcessors = new ConcurrentHashMap<>();

    public EditingContextEventProcessorRegistry(@Lazy IEditingContextSearchService editingContextSearchService, @Lazy List<IEditingContextEventHandler> editingContextEventHandlers,
            @Lazy List<IRepresentationEventProcessorFactory> representationEventProcessorFactories, IMessageService messageService) {
        this.editingContextSearchService = Objects.requireNonNull(editingContextSearchService);
        this.editingContextEventHandlers = Objects.requireNonNull(editingContextEventHandlers);
        this.representationEventProcessorFactories = Objects.requireNonNull(representationEventProcessorFactories);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public Optional<IEditingContextEventProcessor> getOrCreateEditingContextEventProcessor(String editingContextId) {
        var processor = this.editingContextEventProcessors.get(editingContextId);
        if (processor == null) {
            processor = this.editingContextSearchService.findById(editingContextId)
                    .map(editingContext -> new EditingContextEventProcessor(editingContext, this.editingContextEventHandlers, this.representationEventProcessorFactories, this.messageService))
                    .map(created -> this.editingContextEventProcessors.computeIfAbsent(editingContextId, id -> created))
                    .orElse(null);
        }
        return Optional.ofNullable(processor);
    }

    /**
     * The editing context of deleted semantic data is gone: its event processor goes with it.
     */
    @TransactionalEventListener
    public void onSemanticDataDeleted(SemanticDataDeletedEvent event) {
        var processor = this.editingContextEventProcessors.remove(event.semanticData().getId().toString());
        if (processor != null) {
            processor.dispose();
        }
    }
}
