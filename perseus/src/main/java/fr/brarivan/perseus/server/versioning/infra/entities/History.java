/*
 * Identifies a versioned history that belongs to one project, with an optional format string that
 * can be set later.
 */
package fr.brarivan.perseus.server.versioning.infra.entities;

import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;
import fr.brarivan.perseus.server.versioning.IHistory;

import java.util.Objects;
import java.util.UUID;

public class History extends AbstractMutableEntity<UUID> implements IHistory {

	private final UUID id;

	private final String projectId;

	private String format;

	/**
	 * Creates a new history with a random id and a true superclass flag; the format stays null
	 * until setFormat is called.
	 */
	public History(String projectId) {
		super(true);
		this.id = UUID.randomUUID();
		this.projectId = Objects.requireNonNull(projectId);
	}

	/**
	 * Rebuilds a stored history: uid and projectId are required, and format may be null.
	 */
	public History(UUID uid, String projectId, String format) {
		super(false);
		this.id = Objects.requireNonNull(uid);
		this.projectId = Objects.requireNonNull(projectId);
		this.format = format;
	}

	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public String getProjectId() {
		return projectId;
	}

	@Override
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

}
