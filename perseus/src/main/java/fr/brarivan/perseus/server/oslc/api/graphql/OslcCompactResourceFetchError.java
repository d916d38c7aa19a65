package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Represents a situation where an issue prevented an attempt to create a compact representation of an OSLC resource.
 */
public class OslcCompactResourceFetchError extends AbstractOslcCompactResourceFetchResult {
	/**
	 * Never null, because the constructor rejects a null issue.
	 */
	private IPayload error;

	/**
	 * The artifact URL is checked by the superclass before the issue is checked.
	 */
	public OslcCompactResourceFetchError(String artifactUrl, IPayload issue) {
		super(artifactUrl);
		this.error = Objects.requireNonNull(issue);
	}

	public IPayload getError() {
		return this.error;
	}
}
