/*
 * Bundles one commit with the resource states recorded for it.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IResourceState;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CommitAndStates {

	private final ICommit commit;

	private final List<? extends IResourceState> states;

	public CommitAndStates(ICommit commit, List<? extends IResourceState> states) {
		this.commit = Objects.requireNonNull(commit);
		// The list is wrapped in a read-only view, not copied, so later changes to the caller's
		// list still show through getStates.
		this.states = Collections.unmodifiableList(Objects.requireNonNull(states));
	}

	public ICommit getCommit() {
		return commit;
	}

	public List<? extends IResourceState> getStates() {
		return states;
	}
}
