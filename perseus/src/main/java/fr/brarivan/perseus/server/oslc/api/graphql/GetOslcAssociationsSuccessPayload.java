/*
 * Payload carrying the OSLC associations found, plus a textual connection report.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDTO;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record GetOslcAssociationsSuccessPayload(UUID id, List<OslcAssociationDTO> oslcAssociations, String connectionReport) implements IPayload {

    /**
     * The association list must be non-null, though it may be empty; connectionReport may be null.
     */
    public GetOslcAssociationsSuccessPayload {
        Objects.requireNonNull(id);
        Objects.requireNonNull(oslcAssociations);
    }
}
