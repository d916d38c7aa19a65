/*
 * A commit reference that may start from an existing commit, or from none.
 */
package fr.brarivan.perseus.server.versioning;

import java.util.Optional;

public interface IBranch extends ICommitRef {

	Optional<CommitID> getStartingPoint();
}
