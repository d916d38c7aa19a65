package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

/**
 * Data class describing the URL and label of the link with the given OSLC ID specified by
 * {@code oslcLinkId}.
 */
public record UpdatedOslcLink(String url, String label, UUID oslcLinkId) {

	/**
	 * All three components are required, so a link always has a URL and a label, even if either is
	 * empty.
	 */
	public UpdatedOslcLink(String url, String label, UUID oslcLinkId) {
		this.oslcLinkId = Objects.requireNonNull(oslcLinkId);
		this.url = Objects.requireNonNull(url);
		this.label = Objects.requireNonNull(label);
	}
}
