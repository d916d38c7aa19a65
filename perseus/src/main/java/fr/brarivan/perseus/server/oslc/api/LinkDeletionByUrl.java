package fr.brarivan.perseus.server.oslc.api;

import java.net.URI;
import java.util.Objects;

/**
 * To be used whenever the MOER have no UUID and the server side do not have an MOER that can be identified by the same
 * UUID.
 * <p>
 * This instance contains the target URL as well as the type URI. This data indeed offers information that can literally
 * be pushed to the server for removal.
 * </p>
 */
public record LinkDeletionByUrl(URI linkTypeUri, String resourceUrl) implements ILinkDeletion {

	/**
	 * Both the type URI and the URL are required, because together they identify the link to
	 * remove without a UID.
	 */
	public LinkDeletionByUrl(URI linkTypeUri, String resourceUrl) {
		this.linkTypeUri = Objects.requireNonNull(linkTypeUri);
		this.resourceUrl = Objects.requireNonNull(resourceUrl);
	}

}
