/*
 * Success payload for a model assignment that carries only the request id, which must be non-null.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record AssignModelGlobalConfSuccessPayload(UUID id) implements IPayload {

	public AssignModelGlobalConfSuccessPayload(UUID id) {
		this.id = Objects.requireNonNull(id);
	}

}
