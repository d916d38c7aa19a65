/*
 * Value key compared by content, so two instances built from equal URI and CommitID values behave
 * as the same map or set key.
 */
package fr.brarivan.perseus.server.versioning;

import java.util.Objects;

/**
 * Key for a resource state: resource URI plus commit id, both required.
 */
public class ResourceStateID {

	private final String uri;
	private final CommitID commitId;

	/**
	 * Null arguments throw NullPointerException here, which lets equals call uri.equals without
	 * null checks.
	 */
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

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Exact class comparison means a subclass instance never equals a plain ResourceStateID.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ResourceStateID other = (ResourceStateID) o;
		return uri.equals(other.uri) && commitId.equals(other.commitId);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, so equal keys always share a hash.
		return Objects.hash(uri, commitId);
	}

}
