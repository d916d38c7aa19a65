/*
 * Immutable success result for an update of one model object's OSLC links, reporting the ids of
 * the links created and deleted.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record UpdateModelObjectOslcLinksSuccessPayload(UUID id, String message, List<UUID> createdLinkIds,
		List<UUID> deletedLinkIds) implements IPayload {

	public UpdateModelObjectOslcLinksSuccessPayload(UUID id, String message, List<UUID> createdLinkIds,
			List<UUID> deletedLinkIds) {
		this.id = Objects.requireNonNull(id);
		// Only the message is left unchecked and may be null; the id and both id lists are
		// required.
		this.message = message;
		this.createdLinkIds = Objects.requireNonNull(createdLinkIds);
		this.deletedLinkIds = Objects.requireNonNull(deletedLinkIds);
	}

}
