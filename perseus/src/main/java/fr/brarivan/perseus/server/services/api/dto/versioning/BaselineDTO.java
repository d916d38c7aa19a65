package fr.brarivan.perseus.server.services.api.dto.versioning;

import java.util.Objects;

/**
 * A baseline DTO.
 * 
 *
 */
public final class BaselineDTO {

	/** The baseline id. */
	private String id;

	/** The baseline title. */
	private String title;

	/** The commit associated with the baseline. */
	private CommitDTO commit;

	/**
	 * The constructor for {@link BaselineDTO}.
	 * 
	 * @param id
	 *            the baseline id
	 * @param title
	 *            the baseline title
	 * @param commit
	 *            the associated commit
	 */
	public BaselineDTO(String id, String title, CommitDTO commit) {
		// All three references are required, so a baseline always points at a commit.
		this.id = Objects.requireNonNull(id);
		this.title = Objects.requireNonNull(title);
		this.commit = Objects.requireNonNull(commit);
	}

	/**
	 * Return the baseline id.
	 * 
	 * @return the baseline id
	 */
	public String getId() {
		// The fields are never reassigned after construction, so the getters always return the
		// checked values.
		return this.id;
	}

	/**
	 * Return the baseline title.
	 * 
	 * @return the baseline title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Return the baseline commit.
	 * 
	 * @return the baseline commit
	 */
	public CommitDTO getCommit() {
		return commit;
	}

}
