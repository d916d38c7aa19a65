/*
 * Answers the unsynchronizedAttachments field of a Model GraphQL object. It reads the model id
 * from the ModelDTO source and returns the attachment search service's unsynchronized attachments
 * for it. An info-level log line records the authenticated user and the model before the lookup.
 */
package fr.brarivan.perseus.server.app.controllers.attachments;

import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.ExtAttachmentDescriptor;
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
 * The type and field values give the schema coordinate this fetcher is bound to.
 */
@QueryDataFetcher(type = "Model", field = "unsynchronizedAttachments")
public class ModelUnsynchronizedAttachmentsDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<ExtAttachmentDescriptor>> {
    
	private static final Logger LOG = LoggerFactory.getLogger(ModelUnsynchronizedAttachmentsDataFetcher.class);
	
    private final IExtAttachmentSearchService extAttachmentSearchService;

    public ModelUnsynchronizedAttachmentsDataFetcher(IExtAttachmentSearchService extAttachmentSearchService) {
        this.extAttachmentSearchService = Objects.requireNonNull(extAttachmentSearchService);
    }

    @Override
    public List<ExtAttachmentDescriptor> get(DataFetchingEnvironment environment) throws Exception {
        // GraphQL's getSource is generic, so this assignment is an unchecked cast. A non-ModelDTO
        // parent fails with ClassCastException.
        final ModelDTO m = environment.getSource();
        
        // The message is only formatted, and the security context only read, when info logging is
        // enabled.
        if(LOG.isInfoEnabled())
        	LOG.info(String.format("%s - GraphQL Query Model/unsynchronizedAttachments issued for model '%s' (id=%d)", SecurityContextHolder.getContext().getAuthentication().getName(), m.getName(), m.getId()));
        
        // The service's list is returned without change, under the Collection type the interface
        // declares.
        return extAttachmentSearchService.getUnsynchronizedAttachments(m.getId());
    }

}
