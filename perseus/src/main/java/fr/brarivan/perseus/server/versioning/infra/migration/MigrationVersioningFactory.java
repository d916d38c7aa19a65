/*
 * Builds new versioning entities for a migration by copying an existing branch, commit, baseline
 * or resource state and attaching the copy to a different history, branch or commit. Copies keep
 * the source's authorship and timestamps. Only the root-branch overload that takes an account id
 * stamps a fresh time, read from the injected clock. Callers must create the new parent first,
 * since each method reads that parent's id.
 */
package fr.brarivan.perseus.server.versioning.infra.migration;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBaseline;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.infra.entities.Baseline;
import fr.brarivan.perseus.server.versioning.infra.entities.Branch;
import fr.brarivan.perseus.server.versioning.infra.entities.Commit;
import fr.brarivan.perseus.server.versioning.infra.entities.ResourceState;
import fr.brarivan.perseus.server.versioning.migration.IMigrationVersioningFactory;

import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MigrationVersioningFactory implements IMigrationVersioningFactory {
	private final Clock clock;

	public MigrationVersioningFactory(@Qualifier("microSecondClock") Clock clock) {
		// Rejecting a null clock here makes a wiring mistake fail at startup rather than on the
		// first fresh root branch.
		this.clock = Objects.requireNonNull(clock);
	}

	@Override
	public IBranch newRootBranch(IHistory history, String title, IBranch toCopy) {
		// An empty starting point makes the copy a root branch. Creation metadata comes from the
		// source, but the history id and title are the new ones.
		Branch res = new Branch(history.getId(), toCopy.getCreatedDate(), toCopy.getCreatedBy(), title, Optional.empty());
		res.setModifiedBy(toCopy.getModifiedBy());
		res.setModifiedDate(toCopy.getModifiedDate());
		return res;
	}

	@Override
	public IBranch newRootBranch(IHistory history, String title, UUID accountId) {
		return new Branch(history.getId(), clock.instant(), accountId, title,
				Optional.empty());
	}
	
	@Override
	public ICommit newCommit(IBranch branch, ICommit toCopy) {
		// The commit keeps its source version number but moves to the given branch, so copying
		// version 3 into branch B yields CommitID(B, 3).
		return new Commit(new CommitID(branch.getId(), toCopy.getId().getVersion()),
				toCopy.getTimestamp(), toCopy.getMessage(),
				toCopy.getCommitter(), true);
	}

	@Override
	public ICommit newCommit(IBranch branch, int version, ICommit toCopy) {
		return new Commit(new CommitID(branch.getId(), version),
				toCopy.getTimestamp(), toCopy.getMessage(),
				toCopy.getCommitter(), true);
	}

	@Override
	public IBaseline newBaseline(IHistory history, ICommit commit, IBaseline toCopy) {
		Baseline baseline = new Baseline(history.getId(), toCopy.getCreatedDate(), toCopy.getCreatedBy(), toCopy.getTitle(), commit.getId());
		baseline.setModifiedBy(toCopy.getModifiedBy());
		baseline.setModifiedDate(toCopy.getModifiedDate());
		return baseline;
	}

	@Override
	public IResourceState newResourceState(ICommit commit, IResourceState toCopy) {
		return new ResourceState(toCopy.getUri(), commit.getId(), toCopy.getStateHash().orElse(null));
	}

}
