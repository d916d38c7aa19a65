package fr.brarivan.perseus.server.services.api.dto.model.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Response of a successful model creation.
 * 
 * @param id               the UUID of CreateModelSuccessPayload
 * @param message          a human readable description of mutation results
 * @param name             the name of the new model
 * @param description      the description of the new model
 * @param projectId        the id of the project the new model has been added to.
 * @param modelId          the id of the new Model
 * 
 */
public record CreateModelSuccessPayload(UUID id, String message, String name, String description, String projectId,
        long modelId) implements IPayload {

    /**
     * Constructor with non null checks on parameters.
     * 
     * @param id               the UUID of CreateModelSuccessPayload
     * @param message          a human readable description of mutation results
     * @param name             the name of the new model
     * @param description      the description of the new model
     * @param projectId        the id of the project the new model has been added to.
     * @param modelId          the id of the new Model
     */
    public CreateModelSuccessPayload(UUID id, String message, String name, String description, String projectId,
            long modelId) {
        // Every reference argument is checked for null, so a constructed payload always carries an
        // id, message, name, description and project id; an empty string is still accepted.
        // modelId is a primitive and takes no check.
        this.id = Objects.requireNonNull(id);
        this.message = Objects.requireNonNull(message);
        this.name = Objects.requireNonNull(name);
        this.description = Objects.requireNonNull(description);
        this.projectId = Objects.requireNonNull(projectId);
        // modelId is stored as given; zero or negative values are not rejected here.
        this.modelId = modelId;
    }
}
