/*
 * Describes one link change: its kind, the link type URI, the resource URI and an optional title.
 * Kind, link type and resource URI are required. The add and delete factories fix the kind, and
 * UPDATE has no factory.
 */
package fr.brarivan.perseus.server.services.api.model.versioning;

import java.net.URI;
import java.util.Objects;

/** TODO: Change the representation of link change. */
public record LinkChange(LinkChangeKind kind, URI linkTypeUri, String resourceUri, String title) {
	public LinkChange {
		Objects.requireNonNull(kind);
		Objects.requireNonNull(linkTypeUri);
		Objects.requireNonNull(resourceUri);
		// title can be null
	}
	
	public static LinkChange add(URI linkTypeUri, String resourceUri, String title) {
		return new LinkChange(LinkChangeKind.ADD, linkTypeUri, resourceUri, title);
	}
	
	public static LinkChange delete(URI linkTypeUri, String resourceUri, String title) {
		return new LinkChange(LinkChangeKind.DELETE, linkTypeUri, resourceUri, title);
	}
}
