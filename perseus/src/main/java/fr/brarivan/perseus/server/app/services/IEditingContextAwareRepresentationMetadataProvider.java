package fr.brarivan.perseus.server.app.services;

import java.util.Optional;

import org.eclipse.sirius.components.core.RepresentationMetadata;
import org.eclipse.sirius.components.core.api.IEditingContext;

/**
 * Gives the metadata of the representations it recognises in an editing context.
 */
public interface IEditingContextAwareRepresentationMetadataProvider {

	Optional<RepresentationMetadata> getMetadata(IEditingContext editingContext, String representationId);

}
