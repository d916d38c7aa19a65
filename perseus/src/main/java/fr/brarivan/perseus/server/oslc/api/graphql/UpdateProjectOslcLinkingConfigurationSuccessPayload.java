/*
 * Immutable success result of a project linking configuration update, carrying only the non-null
 * request id.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record UpdateProjectOslcLinkingConfigurationSuccessPayload(UUID id) implements IPayload {

	public UpdateProjectOslcLinkingConfigurationSuccessPayload(UUID id) {
		this.id = Objects.requireNonNull(id);
	}

}
