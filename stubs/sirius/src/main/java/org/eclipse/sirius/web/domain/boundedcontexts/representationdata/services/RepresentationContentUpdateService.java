// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.repositories.IRepresentationContentRepository;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationContentUpdateService;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes the content of a representation; saving it publishes its update event.
 */
@Service
public class RepresentationContentUpdateService implements IRepresentationContentUpdateService {

    private final IRepresentationContentRepository representationContentRepository;

    private final IMessageService messageService;

    public RepresentationContentUpdateService(IRepresentationContentRepository representationContentRepository, IMessageService messageService) {
        this.representationContentRepository = Objects.requireNonNull(representationContentRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    public IResult<Void> updateContentByRepresentationId(ICause cause, AggregateReference<SemanticData, UUID> semanticData, AggregateReference<RepresentationMetadata, UUID> representationMetadata,
            String content) {
        IResult<Void> result = new Failure<>(this.messageService.notFound());
        var optionalContent = this.representationContentRepository.findBySemanticDataIdAndRepresentationId(semanticData.getId(), representationMetadata.getId());
        if (optionalContent.isPresent()) {
            var representationContent = optionalContent.get();
            representationContent.updateContent(cause, content);
            this.representationContentRepository.save(representationContent);
            result = new Success<>(null);
        }
        return result;
    }
}
