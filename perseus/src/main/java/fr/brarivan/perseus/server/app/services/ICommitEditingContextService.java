package fr.brarivan.perseus.server.app.services;

import fr.brarivan.perseus.server.app.data.FullCommitID;

import java.util.Optional;

/**
 * Gives the id of the read-only editing context of a commit.
 */
public interface ICommitEditingContextService {

	/**
	 * @return the editing context id of the commit, empty when the commit does not exist in the project or the current
	 *         user cannot read the project.
	 */
	Optional<String> getEditingContextId(FullCommitID fullCommitId);

}
