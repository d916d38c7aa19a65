// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.repositories.IRepresentationMetadataRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataCreationService;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores new representation metadata; saving them publishes their creation event.
 */
@Service
public class RepresentationMetadataCreationService implements IRepresentationMetadataCreationService {

    private final IRepresentationMetadataRepository representationMetadataRepository;

    public RepresentationMetadataCreationService(IRepresentationMetadataRepository representationMetadataRepository) {
        this.representationMetadataRepository = Objects.requireNonNull(representationMetadataRepository);
    }

    @Override
    @Transactional
    public IResult<RepresentationMetadata> create(RepresentationMetadata representationMetadata) {
        return new Success<>(this.representationMetadataRepository.save(representationMetadata));
    }
}
