/*
 * A commit ref that pins exactly one commit of a history under a title, through a required
 * CommitID.
 */
package fr.brarivan.perseus.server.versioning.infra.entities;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBaseline;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public class Baseline extends AbstractCommitRef implements IBaseline {

	private final CommitID commitId;

	public Baseline(UUID historyId, Instant createdOn, UUID creator, String title, CommitID commitId) {
		super(historyId, createdOn, creator,title);
		this.commitId = Objects.requireNonNull(commitId);
	}

	public Baseline(UUID uid, UUID historyId, Instant createdOn, UUID creator, String title, CommitID commitId) {
		super(uid, historyId, createdOn, creator,title);
		this.commitId = Objects.requireNonNull(commitId);
	}

	/**
	 * Same as the random-id constructor, but also applies a stored archived flag. Here the title
	 * comes before createdOn, unlike in the two constructors above.
	 */
	public Baseline(UUID historyId, String title, Instant createdOn, UUID creator, boolean archived, CommitID commitId) {
		this(historyId, createdOn, creator, title, commitId);
		setArchived(archived);
	}

	/**
	 * Stored-id variant that delegates first and then applies the archived flag.
	 */
	public Baseline(UUID uid, UUID historyId, String title, Instant createdOn, UUID creator, boolean archived,
			CommitID commitId) {
		this(uid, historyId, createdOn, creator, title, commitId);
		setArchived(archived);
	}

	@Override
	public CommitID getCommitId() {
		return commitId;
	}

}
