/*
 * Holds the identity, owning history, creation audit data, title, archive flag and
 * last-modification data that Branch and Baseline share. One constructor rebuilds a ref from a
 * stored id and the other generates a random id. Creation fields are fixed after construction,
 * while the title, archived flag and modification fields change through setters.
 */
package fr.brarivan.perseus.server.versioning.infra.entities;

import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;
import fr.brarivan.perseus.server.versioning.ICommitRef;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public abstract class AbstractCommitRef extends AbstractMutableEntity<UUID> implements ICommitRef {

	private final UUID id;

	private final UUID historyId;

	private final Instant createdDate;

	private final UUID createdBy;

	/**
	 * Stays null until setModifiedDate is called, as modifiedBy does until setModifiedBy; no
	 * constructor fills either.
	 */
	private Instant modifiedDate;

	private UUID modifiedBy;

	private String title;

	private boolean archived;

	/**
	 * Rebuilds an existing ref from its stored id and passes false to the superclass flag, which
	 * Commit's constructor names brandNew; every argument must be non-null.
	 */
	public AbstractCommitRef(UUID uid, UUID historyId, Instant createdDate, UUID createdBy, String title) {
		super(false);
		this.id = Objects.requireNonNull(uid);
		this.historyId = Objects.requireNonNull(historyId);
		this.createdDate = Objects.requireNonNull(createdDate);
		this.createdBy = Objects.requireNonNull(createdBy);
		this.title = Objects.requireNonNull(title);
	}

	/**
	 * Creates a new ref with a random id and passes true to the same superclass flag.
	 */
	public AbstractCommitRef(UUID historyId, Instant createdDate, UUID createdBy, String title) {
		super(true);
		this.id = UUID.randomUUID();
		this.historyId = Objects.requireNonNull(historyId);
		this.createdDate = Objects.requireNonNull(createdDate);
		this.createdBy = Objects.requireNonNull(createdBy);
		this.title = Objects.requireNonNull(title);
	}

	@Override
	public UUID getId() {
		return id;
	}

	public UUID getHistoryId() {
		return historyId;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Rejects null just as the constructors do, so the title is never null.
	 */
	public void setTitle(String title) {
		this.title = Objects.requireNonNull(title);
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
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

	public void setModifiedDate(Instant modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public UUID getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UUID modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

}
