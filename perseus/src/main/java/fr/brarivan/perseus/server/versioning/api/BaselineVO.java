/*
 * Immutable baseline view: the shared commit-reference fields plus the commit the baseline points
 * at. Its builder starts either from a bare id with forTagId or by copying every field of an
 * IBaseline with forBaseline. build hands the collected values to the constructor, which checks
 * them through the parent, so a builder missing the history, title, creation data or commit id
 * fails at build time.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBaseline;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public final class BaselineVO extends AbstractCommitRefVO {

	private final CommitID commitId;

	private BaselineVO(UUID id, UUID historyId, String title, Instant createdDate, UUID createdBy, Instant modifiedDate,
			UUID modifiedBy, boolean archived, CommitID commitId) {
		super(id, historyId, title, createdDate, createdBy, modifiedDate, modifiedBy, archived);
		// The commit id is mandatory, so a baseline always names a commit.
		this.commitId = Objects.requireNonNull(commitId);
	}

	public CommitID getCommitId() {
		return commitId;
	}

	public static Builder forTagId(UUID baselineId) {
		return new Builder(baselineId);
	}
	
	/**
	 * Copies field by field. An IBaseline with a blank title throws at withTitle, and one with a
	 * null commit id throws at withCommitId, before build is reached.
	 */
	public static Builder forBaseline(IBaseline baseline) {
		return new Builder(baseline.getId())
				.withHistory(baseline.getHistoryId()).withTitle(baseline.getTitle())
				.withCreatedBy(baseline.getCreatedBy()).withCreatedDate(baseline.getCreatedDate())
				.withModifiedBy(baseline.getModifiedBy()).withModifiedDate(baseline.getModifiedDate())
				.withArchived(baseline.isArchived()).withCommitId(baseline.getCommitId());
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
		private CommitID commitId;

		private Builder(UUID id) {
			// A null id is rejected when the builder is made, not at build time.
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
		 * Null is rejected here, earlier than the constructor would reject it.
		 */
		public Builder withCommitId(CommitID aCommitID) {
			this.commitId = Objects.requireNonNull(aCommitID);
			return this;
		}

		/**
		 * Fields never set stay null or false. The constructor then throws for missing mandatory
		 * ones but lets missing modification fields pass.
		 */
		public BaselineVO build() {
			return new BaselineVO(this.id, this.historyId, this.title, this.createdDate, this.createdBy,
					this.modifiedDate, this.modifiedBy, this.archived, this.commitId);
		}
	}

}
