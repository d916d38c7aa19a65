/*
 * Input record for assigning a global configuration to one model within an editing context. The
 * id, editing context id and configuration must be non-null; modelId is a primitive long and is
 * not range-checked.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record AssignModelGlobalConfInput(UUID id, String editingContextId, long modelId, ExtConfigurationDTO configuration) implements IInput {

	public AssignModelGlobalConfInput(UUID id, String editingContextId, long modelId, ExtConfigurationDTO configuration) {
		this.id = Objects.requireNonNull(id);
		this.editingContextId = Objects.requireNonNull(editingContextId);
		this.modelId = modelId;
		this.configuration = Objects.requireNonNull(configuration);
	}

}
