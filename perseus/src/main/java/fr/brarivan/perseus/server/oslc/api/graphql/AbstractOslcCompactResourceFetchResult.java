package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;

/**
 * A descriptor that retains the URL of the artifacts for which an attempt to get a compact
 * representation was made.
 */
public abstract class AbstractOslcCompactResourceFetchResult {
	/**
	 * Set only in the constructor, never null.
	 */
	private String artifactUrl;

	public AbstractOslcCompactResourceFetchResult(String artifactUrl) {
		// Fails at construction on a null URL, so every fetch result can be keyed by its URL.
		this.artifactUrl = Objects.requireNonNull(artifactUrl);
	}

	public String getArtifactUrl() {
		return this.artifactUrl;
	}
}
