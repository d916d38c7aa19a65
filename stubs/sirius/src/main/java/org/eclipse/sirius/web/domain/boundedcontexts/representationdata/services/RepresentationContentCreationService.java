// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationContent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.repositories.IRepresentationContentRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationContentCreationService;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the content of a representation; saving it publishes its creation event.
 */
@Service
public class RepresentationContentCreationService implements IRepresentationContentCreationService {

    private final IRepresentationContentRepository representationContentRepository;

    public RepresentationContentCreationService(IRepresentationContentRepository representationContentRepository) {
        this.representationContentRepository = Objects.requireNonNull(representationContentRepository);
    }

    @Override
    @Transactional
    public IResult<Void> create(ICause cause, AggregateReference<SemanticData, UUID> semanticData, AggregateReference<RepresentationMetadata, UUID> representationMetadata, String content,
            String lastMigrationPerformed, String migrationVersion) {
        var representationContent = RepresentationContent.newRepresentationContent(cause, semanticData, representationMetadata.getId(), content, lastMigrationPerformed, migrationVersion);
        this.representationContentRepository.save(representationContent);
        return new Success<>(null);
    }
}
