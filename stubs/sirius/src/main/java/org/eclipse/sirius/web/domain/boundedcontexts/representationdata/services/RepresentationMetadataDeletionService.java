// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.repositories.IRepresentationContentRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.repositories.IRepresentationMetadataRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataDeletionService;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deletes a representation: its content, then its metadata, whose deletion publishes its event.
 */
@Service
public class RepresentationMetadataDeletionService implements IRepresentationMetadataDeletionService {

    private final IRepresentationMetadataRepository representationMetadataRepository;

    private final IRepresentationContentRepository representationContentRepository;

    private final IMessageService messageService;

    public RepresentationMetadataDeletionService(IRepresentationMetadataRepository representationMetadataRepository, IRepresentationContentRepository representationContentRepository,
            IMessageService messageService) {
        this.representationMetadataRepository = Objects.requireNonNull(representationMetadataRepository);
        this.representationContentRepository = Objects.requireNonNull(representationContentRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    public IResult<Void> delete(ICause cause, AggregateReference<SemanticData, UUID> semanticData, UUID representationId) {
        IResult<Void> result = new Failure<>(this.messageService.notFound());
        var optionalMetadata = this.representationMetadataRepository.findBySemanticDataIdAndRepresentationId(semanticData.getId(), representationId);
        if (optionalMetadata.isPresent()) {
            var metadata = optionalMetadata.get();
            this.representationContentRepository.findBySemanticDataIdAndRepresentationId(semanticData.getId(), representationId).ifPresent(this.representationContentRepository::delete);
            metadata.dispose(cause);
            this.representationMetadataRepository.delete(metadata);
            result = new Success<>(null);
        }
        return result;
    }
}
