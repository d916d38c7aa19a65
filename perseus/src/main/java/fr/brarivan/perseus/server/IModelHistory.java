package fr.brarivan.perseus.server;

import java.util.UUID;

/**
 * This interface describes entities associating a history with a Perseus model
 */
public interface IModelHistory {

	/**
	 * History identifier linked to the model below.
	 */
	UUID getHistoryId();
	
	void setHistoryId(UUID historyId);
	
	long getModelId();
	
	void setModelId(long modelId);
	
}
