/*
 * Payload wrapping the Preview obtained for an artifact.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Preview;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record GetPreviewSuccessPayload(UUID id, Preview preview) implements IPayload {

    /**
     * Only id is checked, so preview may be null.
     */
    public GetPreviewSuccessPayload {
        Objects.requireNonNull(id);
    }
}
