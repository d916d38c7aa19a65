/*
 * Record pairing a model id with the link deletions to force on it; the canonical constructor
 * rejects a null collection with NullPointerException and an empty one with
 * IllegalArgumentException.
 */
package fr.brarivan.perseus.server.oslc.api;

import java.util.Collection;
import java.util.Objects;

public record ForcedModelDeletes(long modelId, Collection<LinkDeletionByUid> deletes) {

	public ForcedModelDeletes(long modelId, Collection<LinkDeletionByUid> deletes) {
		this.modelId = modelId;
		this.deletes = Objects.requireNonNull(deletes);
		if (deletes.isEmpty()) {
			throw new IllegalArgumentException("At least one deletion must be present.");
		}
	}

}
