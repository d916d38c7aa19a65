/*
 * Payload returned after an OSLC association is created, carrying the new association's
 * descriptor.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record CreateOslcAssociationSuccessPayload(UUID id, String message, OslcAssociationDescriptorDTO createdAssociation) implements IPayload {

    /**
     * Only id is checked; message and createdAssociation may be null.
     */
    public CreateOslcAssociationSuccessPayload {
        Objects.requireNonNull(id);
    }
}
