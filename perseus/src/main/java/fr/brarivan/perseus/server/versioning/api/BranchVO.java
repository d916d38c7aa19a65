/*
 * Immutable branch view: the shared commit-reference fields plus an optional starting commit.
 * Builders start from a bare id or copy an IBranch. The builder keeps the starting point as a
 * nullable CommitID and wraps it back in an Optional at build time, so a branch without a starting
 * point gets an empty Optional, never null.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class BranchVO extends AbstractCommitRefVO {

	private final Optional<CommitID> startingPoint;

	private BranchVO(UUID id, UUID historyId, String title, Instant createdDate, UUID createdBy, Instant modifiedDate,
			UUID modifiedBy, boolean archived, Optional<CommitID> startingPoint) {
		super(id, historyId, title, createdDate, createdBy, modifiedDate, modifiedBy, archived);
		// Only the Optional itself must be non-null; an empty one is allowed.
		this.startingPoint = Objects.requireNonNull(startingPoint);
	}

	public Optional<CommitID> getStartingPoint() {
		return startingPoint;
	}

	public static Builder forBranchId(UUID branchId) {
		return new Builder(branchId);
	}
	
	/**
	 * An empty starting point from the IBranch leaves the builder's starting point unset. A blank
	 * title throws at withTitle before build is reached.
	 */
	public static Builder forBranch(IBranch branch) {
		return BranchVO.forBranchId(branch.getId()).withHistory(branch.getHistoryId()).withTitle(branch.getTitle())
				.withCreatedBy(branch.getCreatedBy()).withCreatedDate(branch.getCreatedDate())
				.withModifiedBy(branch.getModifiedBy()).withModifiedDate(branch.getModifiedDate())
				.withArchived(branch.isArchived()).withStartingPoint(branch.getStartingPoint());
	}

	public static final class Builder {

		private final UUID id;
		private UUID historyId;
		private String title;
		private Instant createdDate;
		private UUID createdBy;
		private Instant modifiedDate;
		private UUID modifiedBy;
		private boolean archived;
		/**
		 * Kept nullable so both withStartingPoint overloads can feed it; build turns it into an
		 * Optional.
		 */
		private CommitID startingPoint;

		private Builder(UUID id) {
			this.id = Objects.requireNonNull(id);
		}

		public Builder withHistory(UUID aHistoryId) {
			this.historyId = aHistoryId;
			return this;
		}

		public Builder withTitle(String aTitle) {
			this.title = aTitle;
			if (this.title.isBlank()) {
				throw new IllegalArgumentException("The title must not be blank.");
			}
			return this;
		}

		public Builder withCreatedDate(Instant aCreatedDate) {
			this.createdDate = aCreatedDate;
			return this;
		}

		public Builder withCreatedBy(UUID aCreatedBy) {
			this.createdBy = aCreatedBy;
			return this;
		}

		public Builder withModifiedDate(Instant aModifiedDate) {
			this.modifiedDate = aModifiedDate;
			return this;
		}

		public Builder withModifiedBy(UUID aModifiedBy) {
			this.modifiedBy = aModifiedBy;
			return this;
		}

		public Builder withArchived(boolean isArchived) {
			this.archived = isArchived;
			return this;
		}

		/**
		 * Accepts null, which yields an empty starting point at build.
		 */
		public Builder withStartingPoint(CommitID aCommitID) {
			this.startingPoint = aCommitID;
			return this;
		}

		/**
		 * Unwraps into the nullable field, so an empty Optional clears any starting point set
		 * before.
		 */
		public Builder withStartingPoint(Optional<CommitID> aCommitID) {
			this.startingPoint = aCommitID.orElse(null);
			return this;
		}

		/**
		 * The last withStartingPoint call wins; e.g. setting a CommitID and then Optional.empty()
		 * builds a branch with no starting point. Missing mandatory fields fail in the parent
		 * constructor.
		 */
		public BranchVO build() {
			return new BranchVO(
					this.id, 
					this.historyId, 
					this.title, 
					this.createdDate, 
					this.createdBy,
					this.modifiedDate, 
					this.modifiedBy, 
					this.archived,
					Optional.ofNullable(this.startingPoint)
				);
		}
	}
}
