/*
 * Pairs a project id with a commit id; the constructor rejects null in either component.
 */
package fr.brarivan.perseus.server.app.data;

import fr.brarivan.perseus.server.versioning.CommitID;

import java.util.Objects;

public record FullCommitID(String projectId, CommitID commitId) {
	public FullCommitID(String projectId, CommitID commitId) {
		this.projectId = Objects.requireNonNull(projectId);
		this.commitId = Objects.requireNonNull(commitId);
	}
}
