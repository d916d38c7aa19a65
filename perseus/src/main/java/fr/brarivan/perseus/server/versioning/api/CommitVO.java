/*
 * Immutable view of a commit: its id, its committer, its message and the resource states it
 * recorded. It is built through a builder that starts from the commit id and must be given
 * committer, message and states before build.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.CommitID;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class CommitVO {

	private final CommitID commitId;

	private final UUID committer;

	private final String message;

	private final List<ResourceStateVO> resourceStates;

	private CommitVO(CommitID commitId, UUID committer, String message, List<ResourceStateVO> resourceStates) {
		this.commitId = Objects.requireNonNull(commitId);
		this.committer = Objects.requireNonNull(committer);
		this.message = Objects.requireNonNull(message);
		// Copied into an unmodifiable list. A builder that never called withStates passes null
		// here and build throws NullPointerException, as it also does for a null element.
		this.resourceStates = List.copyOf(resourceStates);
	}

	public CommitID getCommitId() {
		return commitId;
	}

	public UUID getCommitter() {
		return committer;
	}

	public String getMessage() {
		return message;
	}

	public List<ResourceStateVO> getResourceStates() {
		return resourceStates;
	}

	public static Builder forCommitId(CommitID commitId) {
		return new Builder(commitId);
	}

	public static final class Builder {

		private final CommitID commitId;

		private UUID committer;

		private String message;

		private List<ResourceStateVO> resourceStates;

		private Builder(CommitID commitId) {
			this.commitId = Objects.requireNonNull(commitId);
		}

		public Builder withCommitter(UUID aCommitter) {
			this.committer = Objects.requireNonNull(aCommitter);
			return this;
		}

		public Builder withMessage(String aMessage) {
			this.message = Objects.requireNonNull(aMessage);
			return this;
		}

		public Builder withStates(List<ResourceStateVO> someStates) {
			this.resourceStates = Objects.requireNonNull(someStates);
			return this;
		}
		
		/**
		 * The constructor rejects a committer or message that is still null, so both must be set
		 * before build.
		 */
		public CommitVO build() {
			return new CommitVO(this.commitId, this.committer, this.message, this.resourceStates);
		}
	}

}
