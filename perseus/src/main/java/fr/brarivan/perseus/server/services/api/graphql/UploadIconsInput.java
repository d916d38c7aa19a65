/*
 * Mutation input carrying an operation ID and the list of icons to upload; both are required,
 * though an empty list is accepted.
 */
package fr.brarivan.perseus.server.services.api.graphql;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input for icon upload operation
 *
 */
public record UploadIconsInput(UUID id, List<IconData> iconsData) implements IInput {

	public UploadIconsInput(UUID id, List<IconData> iconsData) {
		this.id = Objects.requireNonNull(id);
		this.iconsData = Objects.requireNonNull(iconsData);
	}
	
}
