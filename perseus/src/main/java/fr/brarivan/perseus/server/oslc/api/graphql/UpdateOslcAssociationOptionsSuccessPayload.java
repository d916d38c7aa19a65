/*
 * Immutable success result of an association options update, carrying only the non-null request
 * id.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record UpdateOslcAssociationOptionsSuccessPayload(UUID id) implements IPayload {

    public UpdateOslcAssociationOptionsSuccessPayload(UUID id) {
        this.id = Objects.requireNonNull(id);
    }
}
