/*
 * Immutable value object holding the fields shared by branch and baseline views: identity,
 * history, title, creation and modification audit data, and the archived flag. The constructor
 * requires identity, history, title and creation data, and rejects a blank title. Modification
 * data may be null. Subclasses pass their own values up through this constructor, so every check
 * here applies to them as well.
 */
package fr.brarivan.perseus.server.versioning.api;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public class AbstractCommitRefVO {

	private final UUID id;

	private final UUID historyId;

	private final String title;

	private final Instant createdDate;

	private final UUID createdBy;

	private final Instant modifiedDate;

	private final UUID modifiedBy;

	private final boolean archived;

	/**
	 * Null is rejected before isBlank runs, so a null title raises NullPointerException and a
	 * title of only spaces raises IllegalArgumentException.
	 */
	protected AbstractCommitRefVO(UUID id, UUID historyId, String title, Instant createdDate, UUID createdBy,
			Instant modifiedDate, UUID modifiedBy, boolean archived) {
		this.id = Objects.requireNonNull(id);
		this.historyId = Objects.requireNonNull(historyId);
		this.title = Objects.requireNonNull(title);
		if (title.isBlank()) {
			throw new IllegalArgumentException("The title must not be blank.");
		}
		this.createdDate = Objects.requireNonNull(createdDate);
		this.createdBy = Objects.requireNonNull(createdBy);
		// Unlike the creation fields, the modification date and author are not checked and may be
		// null.
		this.modifiedDate = modifiedDate;
		this.modifiedBy = modifiedBy;
		this.archived = archived;
	}

	public UUID getId() {
		return id;
	}

	public UUID getHistoryId() {
		return historyId;
	}

	public String getTitle() {
		return title;
	}

	public Instant getCreatedDate() {
		return createdDate;
	}

	public UUID getCreatedBy() {
		return createdBy;
	}

	public Instant getModifiedDate() {
		return modifiedDate;
	}

	public UUID getModifiedBy() {
		return modifiedBy;
	}

	public boolean isArchived() {
		return archived;
	}

	/**
	 * Collects the shared fields step by step. The id is fixed when the builder is made, and the
	 * title is checked as soon as it is set.
	 */
	public static class Builder {

		protected final UUID id;
		protected UUID historyId;
		protected String title;
		protected Instant createdDate;
		protected String createdBy;
		protected Instant modifiedDate;
		protected String modifiedBy;
		protected boolean archived;

		protected Builder(UUID id) {
			this.id = id;
		}

		public Builder withHistory(UUID aHistoryId) {
			this.historyId = aHistoryId;
			return this;
		}

		public Builder withTitle(String aTitle) {
			this.title = aTitle;
			// A null title throws NullPointerException on isBlank, and a blank one such as "  "
			// throws IllegalArgumentException.
			if (this.title.isBlank()) {
				throw new IllegalArgumentException("The title must not be blank.");
			}
			return this;
		}

		public Builder withCreatedDate(Instant aCreatedDate) {
			this.createdDate = aCreatedDate;
			return this;
		}

		public Builder withCreatedBy(String aCreatedBy) {
			this.createdBy = aCreatedBy;
			return this;
		}

		public Builder withModifiedDate(Instant aModifiedDate) {
			this.modifiedDate = aModifiedDate;
			return this;
		}

		public Builder withModifiedBy(String aModifiedBy) {
			this.modifiedBy = aModifiedBy;
			return this;
		}

		public Builder withArchived(boolean isArchived) {
			this.archived = isArchived;
			return this;
		}
	}
}
