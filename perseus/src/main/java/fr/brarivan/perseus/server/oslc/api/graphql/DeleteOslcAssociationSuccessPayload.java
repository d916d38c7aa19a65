/*
 * Payload reporting a deletion, echoing the deleted association's id.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record DeleteOslcAssociationSuccessPayload(UUID id, String message, UUID associationId) implements IPayload {

    /**
     * Only id must be non-null; message and associationId may be absent.
     */
    public DeleteOslcAssociationSuccessPayload {
        Objects.requireNonNull(id);
    }

}
