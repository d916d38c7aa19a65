/*
 * Answers the unsynchronizedAttachmentArtifacts field of a Model GraphQL object. It takes the id
 * straight from the ModelDTO source, so no parsing step is involved, and passes it to the
 * attachment search service. It logs the user, model name and id at info level before the lookup.
 */
package fr.brarivan.perseus.server.app.controllers.attachments;

import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.ExtAttachmentArtifactDescriptor;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSearchService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The type and field values state which schema coordinate this fetcher serves: the Model type's
 * unsynchronizedAttachmentArtifacts field.
 */
@QueryDataFetcher(type = "Model", field = "unsynchronizedAttachmentArtifacts")
public class ModelUnsynchronizedAttachmentArtifactsDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<ExtAttachmentArtifactDescriptor>> {
    
	private static final Logger LOG = LoggerFactory.getLogger(ModelUnsynchronizedAttachmentArtifactsDataFetcher.class);
	
    private final IExtAttachmentSearchService extAttachmentSearchService;

    public ModelUnsynchronizedAttachmentArtifactsDataFetcher(IExtAttachmentSearchService extAttachmentSearchService) {
        this.extAttachmentSearchService = Objects.requireNonNull(extAttachmentSearchService);
    }

    @Override
    public List<ExtAttachmentArtifactDescriptor> get(DataFetchingEnvironment environment) throws Exception {
        // The source is cast unchecked to ModelDTO, so any other parent type raises
        // ClassCastException.
        final ModelDTO m = environment.getSource();
        
        // The isInfoEnabled guard avoids building the String.format message and reading the
        // authentication when info logging is disabled.
        if(LOG.isInfoEnabled())
        	LOG.info(String.format("%s - GraphQL Query Model/unsynchronizedAttachmentArtifacts issued for model '%s' (id=%d)", SecurityContextHolder.getContext().getAuthentication().getName(), m.getName(), m.getId()));
        
        // The id is passed as the DTO holds it. The returned List satisfies the Collection type
        // the interface declares.
        return extAttachmentSearchService.getUnsynchronizedAttachmentArtifacts(m.getId());
    }

}
