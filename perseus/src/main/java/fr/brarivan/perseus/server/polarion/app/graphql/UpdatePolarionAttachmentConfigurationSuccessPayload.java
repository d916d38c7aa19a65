/*
 * Success payload that returns the request id together with the resulting attachment
 * configuration.
 */
package fr.brarivan.perseus.server.polarion.app.graphql;

import fr.brarivan.perseus.server.polarion.domain.api.PolarionAttachmentConfiguration;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record UpdatePolarionAttachmentConfigurationSuccessPayload(UUID id, PolarionAttachmentConfiguration configuration) implements IPayload {

    public UpdatePolarionAttachmentConfigurationSuccessPayload(UUID id, PolarionAttachmentConfiguration configuration) {
        this.id = Objects.requireNonNull(id);
        // Only the id is required; configuration may be null, just as in the update input record,
        // where it is not checked either.
        this.configuration = configuration;
    }

}
