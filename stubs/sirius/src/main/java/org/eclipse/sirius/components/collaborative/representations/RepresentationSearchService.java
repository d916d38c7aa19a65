// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.representations;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.collaborative.api.IRepresentationSearchService;
import org.eclipse.sirius.web.application.UUIDParser;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.repositories.IRepresentationMetadataRepository;
import org.springframework.stereotype.Service;

/**
 * Looks for the stored representations in the representation metadata.
 */
@Service
public class RepresentationSearchService implements IRepresentationSearchService {

    private final IRepresentationMetadataRepository representationMetadataRepository;

    public RepresentationSearchService(IRepresentationMetadataRepository representationMetadataRepository) {
        this.representationMetadataRepository = Objects.requireNonNull(representationMetadataRepository);
    }

    @Override
    public boolean existByIdAndKind(String representationId, List<String> kinds) {
        return !kinds.isEmpty() && new UUIDParser().parse(representationId)
                .map(id -> this.representationMetadataRepository.existsByRepresentationIdAndKindIn(id, kinds))
                .orElse(false);
    }
}
