/*
 * Forwards a successful OSLC link update to its editing context by dispatching the event's input
 * as a mutation, except for inputs of the OslcLinkService adapter type.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.oslc.api.ModelOslcLinksUpdatedEvent;

import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Event handler that dispatches the input of a link update as a mutation on its editing context.
 */
@Component
public class TriggerMutationsOnLinkUpdateSuccess {

    @Autowired
    private IEditingContextDispatcher editingContextDispatcher;
    
    @EventListener()
    public void onLinkUpdateSuccess(ModelOslcLinksUpdatedEvent event) {
        // TriggerCommitOnLinkUpdate skips the same adapter-wrapped inputs, so neither a mutation
        // nor a commit follows from them.
        if (event.getInput() instanceof OslcLinkService.ModelSaveInputAdapter) {
            return;
        }
        
        this.editingContextDispatcher.dispatchMutation(event.getInput().editingContextId(), event.getInput());
    }

}
