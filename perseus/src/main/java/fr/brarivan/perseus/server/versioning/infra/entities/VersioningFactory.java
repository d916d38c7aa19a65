/*
 * Spring component that builds the versioning entities for the rest of the server. Each method
 * that creates a branch, baseline or commit stamps it with the current account from
 * ICurrentAccountService and the time from the injected clock. Histories, resource states and
 * states are built from their arguments alone. Validation lives in the entity constructors, so bad
 * arguments fail with the exceptions those constructors throw.
 */
package fr.brarivan.perseus.server.versioning.infra.entities;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBaseline;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IFullResourceState;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.IState;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;

import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VersioningFactory implements IVersioningFactory {

	private final Clock clock;

	private final ICurrentAccountService currentAccountService;

	public VersioningFactory(@Qualifier("microSecondClock") Clock clock, ICurrentAccountService currentAccountService) {
		this.clock = Objects.requireNonNull(clock);
		this.currentAccountService = Objects.requireNonNull(currentAccountService);
	}

	@Override
	public IHistory newHistory(String projectId) {
		return new History(projectId);
	}

	@Override
	public IBranch newRootBranch(IHistory history, String name) {
		UUID accountId = currentAccountService.getCurrentAccountId();
		// A root branch has no starting commit, so its starting point is empty.
		return new Branch(history.getId(), clock.instant(), accountId, name, Optional.empty());
	}

	@Override
	public IBranch newForkBranch(IHistory history, String name, ICommit commit) {
		UUID accountId = currentAccountService.getCurrentAccountId();
		// The fork records the given commit's id as its starting point.
		return new Branch(history.getId(), clock.instant(), accountId, name, Optional.of(commit.getId()));
	}

	@Override
	public IBaseline newBaseline(IHistory history, String name, ICommit commit) {
		UUID accountId = currentAccountService.getCurrentAccountId();
		return new Baseline(history.getId(), clock.instant(), accountId, name, commit.getId());
	}

	@Override
	public ICommit newCommit(IBranch branch, int version, String message, Optional<JsonNode> props) {
		UUID accountId = currentAccountService.getCurrentAccountId();
		// The commit id combines the branch id with the version number the caller supplies; this
		// method does not check that number against existing commits.
		CommitID id = new CommitID(branch.getId(), version);
		// Absent props become null, which Commit reports back as an empty Optional, and the final
		// true marks the commit as brandNew.
		return new Commit(id, clock.instant(), message, accountId, props.orElse(null), true);
	}

	@Override
	public IResourceState newResourceState(ICommit commit, String uri, Optional<String> stateHash) {
		// An empty stateHash becomes null, which is the deletion form that
		// newFullResourceStateForDeletion expects.
		return new ResourceState(uri, commit.getId(), stateHash.orElse(null));
	}

	@Override
	public IState newState(byte[] data, String type) {
		// The arguments are swapped for the State constructor, which takes the type first; the
		// data array is copied there.
		return new State(type, data);
	}

	@Override
	public IFullResourceState newFullResourceState(IResourceState resourceState, IState state) {
		return new FullResourceState(resourceState, state);
	}

	@Override
	public IFullResourceState newFullResourceStateForDeletion(IResourceState resourceState) {
		return new FullResourceState(resourceState);
	}
}
