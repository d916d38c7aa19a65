/*
 * Success payload for an icon upload, carrying only the operation ID, which must not be null.
 */
package fr.brarivan.perseus.server.services.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Successful mutation payload for icon uploads.
 *
 */
public record UploadIconsSuccessPayload(UUID id) implements IPayload {

	public UploadIconsSuccessPayload(UUID id) {
		this.id = Objects.requireNonNull(id);
	}


}
