/*
 * Input listing OSLC link ids to delete from one model in an editing context, handled as an
 * IModelOslcLinksInput.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

public record ForceDeleteModelOslcLinksInput(UUID id, String editingContextId, long modelId, Collection<UUID> linkIds) implements IModelOslcLinksInput {

    /**
     * modelId is a primitive long and needs no check; the other three references must be non-null.
     */
    public ForceDeleteModelOslcLinksInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(editingContextId);
        Objects.requireNonNull(linkIds);
    }

    /**
     * Fixed at false, so this input never asks to ignore backlinks.
     */
    @Override
    public boolean isIgnoreBacklinks() {
        return false;
    }
}
