/*
 * Records a single commit: its CommitID, timestamp, message, committer account and optional JSON
 * properties. The fields are set only by the constructors and are exposed read-only through
 * ICommit.
 */
package fr.brarivan.perseus.server.versioning.infra.entities;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.ICommit;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class Commit extends AbstractMutableEntity<CommitID> implements ICommit {

	private CommitID id;

	private Instant timestamp;

	private String message;

	private UUID committer;

	private JsonNode props;

	/**
	 * The brandNew flag goes straight to the superclass. The id, timestamp, message and committer
	 * must be non-null, and props stays null.
	 */
	public Commit(CommitID id, Instant timestamp, String message, UUID committer, boolean brandNew) {
		super(brandNew);
		this.id = Objects.requireNonNull(id);
		this.timestamp = Objects.requireNonNull(timestamp);
		this.message = Objects.requireNonNull(message);
		this.committer = Objects.requireNonNull(committer);
	}

	/**
	 * Unlike the other fields, props may be null, and getProps reports that as an empty Optional.
	 */
	public Commit(CommitID id, Instant timestamp, String message, UUID committer, JsonNode props, boolean brandNew) {
		this(id, timestamp, message, committer, brandNew);
		this.props = props;
	}

	@Override
	public CommitID getId() {
		return id;
	}

	@Override
	public Instant getTimestamp() {
		return timestamp;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public UUID getCommitter() {
		return committer;
	}

	@Override
	public Optional<JsonNode> getProps() {
		return Optional.ofNullable(props);
	}

}
