package fr.brarivan.perseus.server.oslc.api;

import java.util.Objects;
import java.util.UUID;

/**
 * To be used whenever the MOER to be deleted has the same UID as another element on the server side.
 * 
 */
public record LinkDeletionByUid(UUID linkUid) implements ILinkDeletion {

	/**
	 * The UID must be non-null; it is the only way this deletion finds its target.
	 */
	public LinkDeletionByUid(UUID linkUid) {
		this.linkUid = Objects.requireNonNull(linkUid);
	}

}
