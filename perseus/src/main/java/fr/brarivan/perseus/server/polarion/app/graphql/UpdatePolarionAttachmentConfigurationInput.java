/*
 * Input for updating the attachment configuration of an OSLC association, identified by a request
 * id and an association id, both required.
 */
package fr.brarivan.perseus.server.polarion.app.graphql;

import fr.brarivan.perseus.server.polarion.domain.api.PolarionAttachmentConfiguration;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record UpdatePolarionAttachmentConfigurationInput(UUID id, UUID oslcAssociationId, PolarionAttachmentConfiguration configuration) implements ICause {

    public UpdatePolarionAttachmentConfigurationInput(UUID id, UUID oslcAssociationId, PolarionAttachmentConfiguration configuration) {
        this.id = Objects.requireNonNull(id);
        this.oslcAssociationId = Objects.requireNonNull(oslcAssociationId);
        // Unlike the two ids, the configuration is not null-checked, so a null value is accepted.
        this.configuration = configuration;
    }
}
