/*
 * Bundles the request id, image data and target model id for an image publish request.
 */
package fr.brarivan.perseus.server.services.api.graphql;

import fr.brarivan.perseus.server.dto.model.ImageDTO;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record PublishImageInput(
	UUID id, 
	ImageDTO image, 
	long modelId) implements IInput {
	/**
	 * A null id or image throws NullPointerException here; modelId is primitive and needs no
	 * check.
	 */
	public PublishImageInput {
		id = Objects.requireNonNull(id);
		image = Objects.requireNonNull(image);
	}
}
