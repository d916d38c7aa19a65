/*
 * Pairs a model snapshot with the model ID and commit ID it was taken at; all three components are
 * required, and null is rejected on construction.
 */
package fr.brarivan.perseus.server.services.api.dto.versioning;

import fr.brarivan.perseus.server.services.api.model.IModelID;
import fr.brarivan.perseus.server.versioning.CommitID;

import java.util.Objects;

/**
 * A snapshot of a model at a given commit.
 */
public record ModelSnapshotNode(IModelID id, CommitID commitId, ModelSnapshot snapshot) {

	public ModelSnapshotNode(IModelID id, CommitID commitId, ModelSnapshot snapshot) {
		this.id = Objects.requireNonNull(id);
		this.commitId = Objects.requireNonNull(commitId);
		this.snapshot = Objects.requireNonNull(snapshot);
	}
	
}
