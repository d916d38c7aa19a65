/*
 * Input listing links to retry, each by id and source label, on one model in an editing context.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record RetryOslcLinksInput(UUID id, String editingContextId, long modelId, List<OslcLinkToRetryInput> links) implements IModelOslcLinksInput {

    /**
     * modelId is primitive; the links list must be non-null but may be empty.
     */
    public RetryOslcLinksInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(editingContextId);
        Objects.requireNonNull(links);
    }

    /**
     * Fixed at false, so this input never asks to ignore backlinks.
     */
    @Override
    public boolean isIgnoreBacklinks() {
        return false;
    }
}
