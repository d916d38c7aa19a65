/*
 * A commit ref whose optional starting point names the commit it was forked from;
 * VersioningFactory passes an empty Optional for a root branch.
 */
package fr.brarivan.perseus.server.versioning.infra.entities;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class Branch extends AbstractCommitRef implements IBranch {

	/**
	 * The Optional itself must be non-null, so a branch with no parent commit is marked by
	 * emptiness, not by null.
	 */
	private final Optional<CommitID> startingPoint;

	public Branch(UUID historyId, Instant createdOn, UUID creator, String title, Optional<CommitID> startingPoint) {
		super(historyId, createdOn, creator, title);
		this.startingPoint = Objects.requireNonNull(startingPoint);
	}

	public Branch(UUID uid, UUID historyId, Instant createdOn, UUID creator, String title, Optional<CommitID> startingPoint) {
		super(uid, historyId, createdOn, creator,title);
		this.startingPoint = Objects.requireNonNull(startingPoint);
	}
	
	@Override
	public Optional<CommitID> getStartingPoint() {
		return startingPoint;
	}

}
