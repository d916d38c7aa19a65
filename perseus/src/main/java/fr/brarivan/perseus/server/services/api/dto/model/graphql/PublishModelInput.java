package fr.brarivan.perseus.server.services.api.dto.model.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * The input to publish a model.
 * 
 * @param id   the UUID of PublishModelInput
 * @param data the data to publish.
 * 
 */
public record PublishModelInput(UUID id, String data) implements IInput {

    /**
     * Constructor with non null checks on parameters.
     * 
     * @param id   the UUID of PublishModelInput
     * @param data the data to publish.
     */
    public PublishModelInput(UUID id, String data) {
        // Both components are checked, so a null id or null data fails with a NullPointerException
        // when the record is built; empty data is accepted.
        this.id = Objects.requireNonNull(id);
        this.data = Objects.requireNonNull(data);
    }
}
