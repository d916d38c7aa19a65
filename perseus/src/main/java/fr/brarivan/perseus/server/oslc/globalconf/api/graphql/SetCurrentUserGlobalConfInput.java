/*
 * Input record for setting the current user's global configuration within an editing context; the
 * id and editing context id must be non-null.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record SetCurrentUserGlobalConfInput(UUID id, String editingContextId, ExtConfigurationDTO configuration) implements IInput {

	public SetCurrentUserGlobalConfInput(UUID id, String editingContextId, ExtConfigurationDTO configuration) {
		this.id = Objects.requireNonNull(id);
		this.editingContextId = Objects.requireNonNull(editingContextId);
		// Unlike the other components, the configuration is not null-checked, so a null value
		// reaches the service.
		this.configuration = configuration;
	}

}
