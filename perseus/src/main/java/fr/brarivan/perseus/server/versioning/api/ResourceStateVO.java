package fr.brarivan.perseus.server.versioning.api;

import java.util.Objects;
import java.util.Optional;

/**
 * The state of a resource in a commit: its URI and the hash of its state, none when the commit deletes it.
 */
public class ResourceStateVO {

	private final String uri;
	private final String stateHash;

	public ResourceStateVO(String uri, String stateHash) {
		this.uri = Objects.requireNonNull(uri);
		this.stateHash = stateHash;
	}

	public String getUri() {
		return uri;
	}

	public Optional<String> getStateHash() {
		return Optional.ofNullable(stateHash);
	}

	@Override
	public String toString() {
		return String.format("%s=%s", uri, stateHash);
	}

}
