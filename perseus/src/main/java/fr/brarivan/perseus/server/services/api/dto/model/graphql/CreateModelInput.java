package fr.brarivan.perseus.server.services.api.dto.model.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input of Mutation.createModel: the name of the new model and the project that holds it.
 */
public record CreateModelInput(UUID id, String projectId, String name) implements IInput {
	public CreateModelInput(UUID id, String projectId, String name) {
		this.id = Objects.requireNonNull(id);
		this.projectId = Objects.requireNonNull(projectId);
		this.name = Objects.requireNonNull(name);
	}
}
