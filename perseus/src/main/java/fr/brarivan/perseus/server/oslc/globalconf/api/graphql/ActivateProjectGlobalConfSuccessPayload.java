/*
 * Payload for a successful activation that carries the request id and the project. Both must be
 * non-null, or construction throws NullPointerException.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

public record ActivateProjectGlobalConfSuccessPayload(UUID id, ProjectDTO project) implements IPayload {

	public ActivateProjectGlobalConfSuccessPayload(UUID id, ProjectDTO project) {
		this.id = Objects.requireNonNull(id);
		this.project = Objects.requireNonNull(project);
	}

}
