package fr.brarivan.perseus.server.versioning;

import java.util.Objects;

/**
 * Key for a resource state: resource URI plus commit id, both required.
 */
public class ResourceStateID {

	private final String uri;
	private final CommitID commitId;

	public ResourceStateID(String uri, CommitID commitID) {
		this.uri = Objects.requireNonNull(uri);
		this.commitId = Objects.requireNonNull(commitID);
	}

	public String getUri() {
		return uri;
	}

	public CommitID getCommitId() {
		return commitId;
	}

}
