/*
 * Finds representation metadata by asking the injected providers in list order and converting the
 * first answer into a Sirius RepresentationMetadataDTO; an empty provider list or no answer gives
 * an empty Optional.
 */
package fr.brarivan.perseus.server.app.services;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.RepresentationMetadata;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.graphql.dto.RepresentationMetadataDTO;
import org.springframework.stereotype.Service;

/**
 * Asks each {@link IEditingContextAwareRepresentationMetadataProvider} in turn; the first one that recognises the
 * representation gives its metadata.
 */
@Service
public class EditingContextAwareRepresentationMetadataSearchService implements IEditingContextAwareRepresentationMetadataSearchService {

	private final List<IEditingContextAwareRepresentationMetadataProvider> providers;

	public EditingContextAwareRepresentationMetadataSearchService(List<IEditingContextAwareRepresentationMetadataProvider> providers) {
		this.providers = Objects.requireNonNull(providers);
	}

	@Override
	public Optional<RepresentationMetadataDTO> findRepresentationMetadataById(IEditingContext editingContext, String representationId) {
		// The stream is lazy, so findFirst stops at the first provider that answers: with
		// providers A (empty), B (found) and C, C is never asked.
		return this.providers.stream()
				.map(provider -> provider.getMetadata(editingContext, representationId))
				.flatMap(Optional::stream)
				.findFirst()
				.map(this::toDTO);
	}

	private RepresentationMetadataDTO toDTO(RepresentationMetadata metadata) {
		// Copies id, label, kind and descriptionId, in that order.
		return new RepresentationMetadataDTO(metadata.id(), metadata.label(), metadata.kind(), metadata.descriptionId());
	}

}
