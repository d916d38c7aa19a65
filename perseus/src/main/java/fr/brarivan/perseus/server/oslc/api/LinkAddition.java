/*
 * Immutable value for one link to add, carrying its type URI, target resource URL and title.
 */
package fr.brarivan.perseus.server.oslc.api;

import java.net.URI;
import java.util.Objects;

/**
 * Representation of a link addition.
 */
public record LinkAddition(URI linkTypeUri, String resourceUrl, String title) {

	/**
	 * Any null argument throws NullPointerException here.
	 */
	public LinkAddition(URI linkTypeUri, String resourceUrl, String title) {
		this.linkTypeUri = Objects.requireNonNull(linkTypeUri);
		this.resourceUrl = Objects.requireNonNull(resourceUrl);
		this.title = Objects.requireNonNull(title);
	}

}
