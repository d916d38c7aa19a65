/*
 * Sirius input asking to create a baseline with a given title at a given commit. The builder trims
 * the title and rejects a blank one as soon as it is set. The constructor trims and checks again,
 * so the stored title never has leading or trailing spaces.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.CommitID;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.events.ICause;

public final class CreateBaselineInput implements IInput {

	private UUID id;

	private ICause causedBy;

	private final String title;

	private final CommitID commitId;

	private CreateBaselineInput(UUID id, ICause causedBy, String title, CommitID commitId) {
		this.id = Objects.requireNonNull(id);
		this.causedBy = Objects.requireNonNull(causedBy);
		// trim runs first, so a null title throws NullPointerException before requireNonNull is
		// reached; e.g. "  v1 " is stored as "v1".
		this.title = Objects.requireNonNull(title.trim());
		// Rejects titles made only of whitespace, such as "   ".
		if (title.isBlank()) {
			throw new IllegalArgumentException("The title must not be blank.");
		}
		this.commitId = Objects.requireNonNull(commitId);
	}

	@Override
	public UUID id() {
		return this.id;
	}

	@Override
	public ICause causedBy() {
		return causedBy;
	}

	public String getTitle() {
		return title;
	}

	public CommitID getCommitId() {
		return commitId;
	}

	public static Builder forId(UUID id) {
		return new Builder(id);
	}

	public static final class Builder {

		private final UUID id;

		private ICause causedBy;

		private String title;

		private CommitID commitId;

		private Builder(UUID id) {
			this.id = Objects.requireNonNull(id);
		}

		public Builder withCausedBy(ICause aCausedBy) {
			this.causedBy = Objects.requireNonNull(aCausedBy);
			return this;
		}

		public Builder withTitle(String aTitle) {
			// Trimmed before the blank check; e.g. " r2" becomes "r2" and passes.
			this.title = Objects.requireNonNull(aTitle).trim();
			if (this.title.isBlank()) {
				throw new IllegalArgumentException("The title must not be blank.");
			}
			return this;
		}

		public Builder withCommitId(CommitID aCommitId) {
			this.commitId = Objects.requireNonNull(aCommitId);
			return this;
		}

		/**
		 * A missing cause, title or commit id makes the constructor throw. The title has already
		 * been trimmed once here.
		 */
		public CreateBaselineInput build() {
			return new CreateBaselineInput(this.id, this.causedBy, this.title, this.commitId);
		}
	}
}
