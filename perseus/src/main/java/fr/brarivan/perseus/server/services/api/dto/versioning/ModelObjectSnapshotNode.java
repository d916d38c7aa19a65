/*
 * Ties an object snapshot to its model snapshot and object ID as a model object node; the
 * constructor rejects null for all three components.
 */
package fr.brarivan.perseus.server.services.api.dto.versioning;

import fr.brarivan.perseus.server.services.api.dto.model.IModelObjectNode;

import java.util.Objects;

public record ModelObjectSnapshotNode(ModelSnapshotNode model, String objectId, ModelObjectSnapshot snapshot) implements IModelObjectNode {
	
	public ModelObjectSnapshotNode(ModelSnapshotNode model, String objectId, ModelObjectSnapshot snapshot) {
		this.model = Objects.requireNonNull(model);
		this.objectId = Objects.requireNonNull(objectId);
		this.snapshot = Objects.requireNonNull(snapshot);
	}

}
