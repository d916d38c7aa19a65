/*
 * Immutable input naming an editing context, a numeric model id and the ids of objects in that
 * model, handled by PollingUpdateOslcLinksEventHandler.
 */
package fr.brarivan.perseus.server.jama.polling;

import fr.brarivan.perseus.server.oslc.api.IModelObjectListOslcLinksInput;

import java.util.Objects;
import java.util.UUID;

public record PollingUpdateOslcLinksInput(UUID id, String editingContextId, long modelId, Iterable<String> objectIds) implements IModelObjectListOslcLinksInput {

    /**
     * id, editingContextId and objectIds must be non-null. modelId is a primitive and needs no
     * check. objectIds is stored as given, not copied.
     */
    public PollingUpdateOslcLinksInput(UUID id, String editingContextId, long modelId, Iterable<String> objectIds) {
        this.id = Objects.requireNonNull(id);
        this.editingContextId = Objects.requireNonNull(editingContextId);
        this.modelId = modelId;
        this.objectIds = Objects.requireNonNull(objectIds);
    }

    /**
     * Inputs of this type always report true, so backlinks are ignored for them.
     */
    @Override
    public boolean isIgnoreBacklinks() {
        return true;
    }
}
