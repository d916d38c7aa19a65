/*
 * Carries a client request to map one Jama item type, given by numeric id and label, of the friend
 * at friendUri to an OSLC type URI.
 */
package fr.brarivan.perseus.server.jama.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * GraphQL input bean for the creation of a Jama Type mapping.
 *
 */
public record CreateJamaTypeMappingInput(UUID id, String friendUri, int jamaTypeId, String jamaTypeLabel, String oslcTypeUri) implements IInput {

    public CreateJamaTypeMappingInput(UUID id, String friendUri, int jamaTypeId, String jamaTypeLabel, String oslcTypeUri) {
        this.id = Objects.requireNonNull(id);
        this.friendUri = Objects.requireNonNull(friendUri);
        this.oslcTypeUri = Objects.requireNonNull(oslcTypeUri);
        // jamaTypeId is a primitive int, so it cannot be null and needs no check; zero or negative
        // values pass through unchanged.
        this.jamaTypeId = jamaTypeId;
        this.jamaTypeLabel = Objects.requireNonNull(jamaTypeLabel);
    }
}
