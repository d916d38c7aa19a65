/*
 * Serializable composite key of a history UUID and a model number; equals and hashCode use both,
 * and toString gives historyId/modelId.
 */
package fr.brarivan.perseus.server;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Composite key of the link between a model and its history (table model_history).
 */
public class ModelHistoryID implements Serializable {

	private static final long serialVersionUID = 1L;
	private final UUID historyId;
	private final long modelId;

	public ModelHistoryID(UUID historyId, long modelId) {
		// historyId is not checked, so it may be null; Objects.hash and Objects.equals accept
		// null, and two keys with a null id and the same model are equal.
		this.historyId = historyId;
		this.modelId = modelId;
	}

	public UUID getHistoryId() {
		return historyId;
	}

	public long getModelId() {
		return modelId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(historyId, modelId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ModelHistoryID other = (ModelHistoryID) obj;
		return Objects.equals(historyId, other.historyId) && Objects.equals(modelId, other.modelId);
	}

	@Override
	public String toString() {
		// A null id prints as null, for example null/5.
		return historyId + "/" + modelId;
	}

}
