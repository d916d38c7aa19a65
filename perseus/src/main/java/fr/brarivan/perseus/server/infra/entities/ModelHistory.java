/*
 * Records that a history UUID belongs to a model, keyed by the pair of the two.
 */
package fr.brarivan.perseus.server.infra.entities;

import fr.brarivan.perseus.server.IModelHistory;
import fr.brarivan.perseus.server.ModelHistoryID;
import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;

import java.util.UUID;

public class ModelHistory extends AbstractMutableEntity<ModelHistoryID> implements IModelHistory {
	private UUID historyId;
	private long modelId;
	
	public ModelHistory() {
		super(true);
	}
	
	public ModelHistory(boolean brandNew) {
		super(brandNew);
	}
	
	@Override
	public ModelHistoryID getId() {
		// Builds a new ModelHistoryID on every call from the current fields, so a key taken before
		// a setter call does not follow later changes.
		return new ModelHistoryID(historyId, modelId);
	}
	
	@Override
	public UUID getHistoryId() {
		return historyId;
	}

	public void setHistoryId(UUID historyId) {
		this.historyId = historyId;
	}

	@Override
	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}
}
