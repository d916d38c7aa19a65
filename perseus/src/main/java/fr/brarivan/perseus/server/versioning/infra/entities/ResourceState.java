/*
 * Records what a URI pointed to at a given commit. It holds the hash of the state content, or no
 * hash when the resource is deleted at that commit, which is how FullResourceState treats it.
 * Instances compare by value.
 */
package fr.brarivan.perseus.server.versioning.infra.entities;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IResourceState;

import java.util.Objects;
import java.util.Optional;

import org.springframework.data.annotation.Immutable;

@Immutable
public class ResourceState implements IResourceState {

	private final String uri;

	private final CommitID commitId;

	private String stateHash;

	public ResourceState(String uri, CommitID commitId, String stateHash) {
		this.uri = Objects.requireNonNull(uri);
		this.commitId = Objects.requireNonNull(commitId);
		this.stateHash = stateHash;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public CommitID getCommitId() {
		return commitId;
	}

	@Override
	public Optional<String> getStateHash() {
		return Optional.ofNullable(stateHash);
	}
	
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal instances hash alike; Objects.hash
		// tolerates a null stateHash.
		return Objects.hash(commitId, uri, stateHash);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResourceState other = (ResourceState) obj;
		return Objects.equals(commitId, other.commitId) && Objects.equals(uri, other.uri)
				&& Objects.equals(stateHash, other.stateHash);
	}

	@Override
	public String toString() {
		// Puts commitId and uri in parentheses before the hash; a deletion prints its hash as
		// null.
		return String.format("(%s, %s) -> %s", commitId, uri, stateHash);
	}

}
