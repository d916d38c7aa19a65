/*
 * Contract for building the version history of a new project from its name and triggering cause.
 */
package fr.brarivan.perseus.server.services.api.model.versioning;

import fr.brarivan.perseus.server.versioning.IHistory;

import org.eclipse.sirius.components.events.ICause;

public interface IHistoryOfProjectCreationService {
	String MASTER_BRANCH_TITLE = "Master";

	IHistory createProjectHistory(final String name, final ICause cause);
}
