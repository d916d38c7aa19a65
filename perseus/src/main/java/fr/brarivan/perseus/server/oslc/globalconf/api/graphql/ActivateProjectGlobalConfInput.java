/*
 * GraphQL input record naming the project whose global configuration is to be activated; both the
 * request id and the project id must be non-null.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record ActivateProjectGlobalConfInput(UUID id, String projectId) implements IInput {

	public ActivateProjectGlobalConfInput(UUID id, String projectId) {
		this.id = Objects.requireNonNull(id);
		this.projectId = Objects.requireNonNull(projectId);
	}

}
