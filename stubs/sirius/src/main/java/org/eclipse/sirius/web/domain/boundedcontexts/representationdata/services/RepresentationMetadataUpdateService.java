// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.repositories.IRepresentationMetadataRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataUpdateService;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes representation metadata.
 */
@Service
public class RepresentationMetadataUpdateService implements IRepresentationMetadataUpdateService {

    private final IRepresentationMetadataRepository representationMetadataRepository;

    private final IMessageService messageService;

    public RepresentationMetadataUpdateService(IRepresentationMetadataRepository representationMetadataRepository, IMessageService messageService) {
        this.representationMetadataRepository = Objects.requireNonNull(representationMetadataRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    public IResult<Void> updateLabel(ICause cause, AggregateReference<SemanticData, UUID> semanticData, UUID representationId, String label) {
        IResult<Void> result = new Failure<>(this.messageService.notFound());
        var optionalMetadata = this.representationMetadataRepository.findBySemanticDataIdAndRepresentationId(semanticData.getId(), representationId);
        if (optionalMetadata.isPresent()) {
            var metadata = optionalMetadata.get();
            metadata.updateLabel(cause, label);
            this.representationMetadataRepository.save(metadata);
            result = new Success<>(null);
        }
        return result;
    }
}
