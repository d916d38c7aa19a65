/*
 * Immutable input that replaces a project's OSLC linking configuration, given as a string,
 * together with the request id; all three components are required and rejected when null.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record UpdateProjectOslcLinkingConfigurationInput(UUID id, String projectId,
		String oslcLinkingConfiguration) implements IInput {

	public UpdateProjectOslcLinkingConfigurationInput(UUID id, String projectId, String oslcLinkingConfiguration) {
		this.id = Objects.requireNonNull(id);
		this.projectId = Objects.requireNonNull(projectId);
		this.oslcLinkingConfiguration = Objects.requireNonNull(oslcLinkingConfiguration);
	}

}
