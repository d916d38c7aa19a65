package fr.brarivan.perseus.server.app.services;

import java.util.Optional;

import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.graphql.dto.RepresentationMetadataDTO;

/**
 * Finds the metadata of a representation of an editing context through the
 * {@link IEditingContextAwareRepresentationMetadataProvider}s.
 */
public interface IEditingContextAwareRepresentationMetadataSearchService {

	Optional<RepresentationMetadataDTO> findRepresentationMetadataById(IEditingContext editingContext, String representationId);

}
