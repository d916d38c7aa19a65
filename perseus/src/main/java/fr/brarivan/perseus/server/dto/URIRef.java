/*
 * Splits a URI into a namespace prefix and a local name, or builds the URI from those two parts.
 * Either way the three fields are fixed at construction.
 */
package fr.brarivan.perseus.server.dto;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

public class URIRef {

	private final URI uri;

	private final String prefix;

	private final String localName;

	public URIRef(URI uri) {
		this.uri = Objects.requireNonNull(uri);
		// The fragment wins when there is one, so "ns#Foo" gives local name "Foo" and prefix
		// "ns#". Otherwise the last path segment is used; the -1 limit keeps a trailing empty
		// segment, so a path ending in "/" gives an empty local name and the whole URI as prefix.
		this.localName = Optional.ofNullable(uri.getFragment()).orElseGet(() -> {
			final String[] split = uri.getPath().split("/", -1);
			return split[split.length - 1];
		});
		final String uriStr = uri.toString();
		this.prefix = uriStr.substring(0, uriStr.length() - localName.length());
	}

	public URIRef(String prefix, String localName) {
		this.localName = Objects.requireNonNull(localName);
		this.prefix = Objects.requireNonNull(prefix);
		if (!(prefix.endsWith("/") || prefix.endsWith("#"))) {
			throw new IllegalArgumentException(
					"The NsURI prefix of a URI Reference must end with a slash '/' or a hash sign '#'");
		}
		// URI.create throws IllegalArgumentException when prefix plus localName is not a valid
		// URI.
		this.uri = URI.create(prefix + localName);
	}

	public URI getUri() {
		return uri;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getLocalName() {
		return localName;
	}

}
