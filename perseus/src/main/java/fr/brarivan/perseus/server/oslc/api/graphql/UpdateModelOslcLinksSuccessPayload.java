/*
 * Immutable success result for an update of a model's OSLC links. It has the same shape as the
 * per-object payload: request id, optional message, and the created and deleted link ids.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record UpdateModelOslcLinksSuccessPayload(UUID id, String message, List<UUID> createdLinkIds,
		List<UUID> deletedLinkIds) implements IPayload {

	public UpdateModelOslcLinksSuccessPayload(UUID id, String message, List<UUID> createdLinkIds,
			List<UUID> deletedLinkIds) {
		this.id = Objects.requireNonNull(id);
		// Only the message may be null.
		this.message = message;
		this.createdLinkIds = Objects.requireNonNull(createdLinkIds);
		this.deletedLinkIds = Objects.requireNonNull(deletedLinkIds);
	}

}
