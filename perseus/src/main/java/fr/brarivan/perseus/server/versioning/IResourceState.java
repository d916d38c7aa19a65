package fr.brarivan.perseus.server.versioning;

import java.util.Optional;

/**
 * The state of one resource URI as of one commit.
 */
public interface IResourceState {

	String getUri();

	CommitID getCommitId();

	/**
	 * If present, the Hash key of the {@link IState} associated to this
	 * {@link IResourceState}.
	 * 
	 * If absent, the associated resource has been deleted at this point in the
	 * history.
	 */
	Optional<String> getStateHash();

	/**
	 * Whether {@link #getStateHash()} is absent.
	 * 
	 * @return <code>true</code> whether this {@link IResourceState} has been
	 *         deleted or <code>false</code> otherwise.
	 */
	default boolean isDeleted() {
		return getStateHash().isEmpty();
	}
}
