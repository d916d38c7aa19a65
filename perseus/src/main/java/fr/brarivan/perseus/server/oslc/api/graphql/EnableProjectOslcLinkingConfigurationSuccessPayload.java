/*
 * Payload returned after OSLC linking is toggled for a project, carrying the resulting
 * configuration as a string.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record EnableProjectOslcLinkingConfigurationSuccessPayload(UUID id, String oslcLinkingConfiguration) implements IPayload {

    /**
     * Only id is required; the configuration string may be null.
     */
    public EnableProjectOslcLinkingConfigurationSuccessPayload {
        Objects.requireNonNull(id);
    }
}
