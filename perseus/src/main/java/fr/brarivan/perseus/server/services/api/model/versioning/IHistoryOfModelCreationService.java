/*
 * Creates the version history of a model identified by project and model id, recording the cause;
 * also declares a branch title constant.
 */
package fr.brarivan.perseus.server.services.api.model.versioning;

import fr.brarivan.perseus.server.versioning.IHistory;

import org.eclipse.sirius.components.events.ICause;

public interface IHistoryOfModelCreationService {

	public static final String MASTER_BRANCH_TITLE = "Master";
	
	IHistory createModelHistory(String projectID, long modelId, ICause cause);

}
