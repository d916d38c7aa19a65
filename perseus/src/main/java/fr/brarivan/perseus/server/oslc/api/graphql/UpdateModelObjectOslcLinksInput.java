/*
 * Immutable GraphQL input for updating the OSLC links of one model object. It holds a request id,
 * an editing context id and the link changes, and reads the object id, model id and backlink flag
 * from those changes.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import fr.brarivan.perseus.server.oslc.api.IModelObjectOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.ModelObjectLinkChanges;

import java.util.Objects;
import java.util.UUID;

public record UpdateModelObjectOslcLinksInput(UUID id, String editingContextId,
		ModelObjectLinkChanges changes) implements IModelObjectOslcLinksInput {

	/**
	 * Null is rejected for every component, so the accessors that read from changes never meet a
	 * null.
	 */
	public UpdateModelObjectOslcLinksInput(UUID id, String editingContextId, ModelObjectLinkChanges changes) {
		this.id = Objects.requireNonNull(id);
		this.editingContextId = Objects.requireNonNull(editingContextId);
		this.changes = Objects.requireNonNull(changes);
	}

	@Override
	public String objectId() {
		return changes.objectId();
	}

	@Override
	public long modelId() {
		return changes.modelId();
	}

	@Override
	public boolean isIgnoreBacklinks() {
		return changes.ignoreBacklinks();
	}

}
