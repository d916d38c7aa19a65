/*
 * Immutable commit record for a model branch, holding its version number, message, committer and
 * timestamp, which is kept as a string. The constructor sets every field.
 */
package fr.brarivan.perseus.server.services.api.dto;

/**
 * A commit object for a Perseus model.
 * 
 */
public final class VersioningCommitDTO {

	private String branchId;
	private int version;
	private String message;
	private String commiter;
	private String timestamp;

	public VersioningCommitDTO(String branchId, int version, String message, String commiter, String timestamp) {
		this.branchId = branchId;
		this.version = version;
		this.message = message;
		this.commiter = commiter;
		this.timestamp = timestamp;
	}

	public String getBranchId() {
		return branchId;
	}

	public int getVersion() {
		return version;
	}

	public String getMessage() {
		return message;
	}

	public String getCommiter() {
		return commiter;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
