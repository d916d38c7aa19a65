package fr.brarivan.perseus.server.services.api.dto.versioning;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import java.util.Objects;

/**
 * A commit DTO.
 * 
 *
 */
public final class CommitDTO {

	/** the branch of the commit. */
	private BranchDTO branch;

	/** the version of the commit. */
	private int version;

	/** the message of the commit. */
	private String message;

	/** the commiter of the commit. */
	private Account commiter;

	/** the timestamp of the commit. */
	private String timestamp;

	/**
	 * The constructor for {@link CommitDTO}.
	 * 
	 * @param branch
	 *            the branch of the commit
	 * @param version
	 *            the version of the commit
	 * @param message
	 *            the message of the commit
	 * @param commiter
	 *            the commiter of the commit
	 * @param timestamp
	 *            the timestamp of the commit
	 */
	public CommitDTO(BranchDTO branch, int version, String message, Account commiter, String timestamp) {
		// Branch, committer and timestamp are required. The message is left unchecked, so
		// getMessage may return null.
		this.branch = Objects.requireNonNull(branch);
		// The version is kept as given; no range is enforced.
		this.version = version;
		// Unlike the other reference fields, the message is not checked and may be null.
		this.message = message;
		this.commiter = Objects.requireNonNull(commiter);
		this.timestamp = Objects.requireNonNull(timestamp);
	}

	/**
	 * Return the commit branch.
	 * 
	 * @return the commit branch
	 */
	public BranchDTO getBranch() {
		return branch;
	}

	/**
	 * Return the commit version.
	 * 
	 * @return the commit version
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Return the commit message.
	 * 
	 * @return the commit message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Return the commiter of the commit.
	 * 
	 * @return the commiter
	 */
	public Account getCommiter() {
		return commiter;
	}

	/**
	 * Return the timestamp of the commit.
	 * 
	 * @return the timestamp
	 */
	public String getTimestamp() {
		return timestamp;
	}

}
