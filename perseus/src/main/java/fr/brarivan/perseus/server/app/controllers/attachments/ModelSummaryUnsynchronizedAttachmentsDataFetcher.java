/*
 * Answers the unsynchronizedAttachments field of a ModelSummary GraphQL object. It parses the
 * summary's string uid into a long model id and hands that id to the attachment search service.
 * Before the lookup, it logs the authenticated user's name and the model's name and id at info
 * level.
 */
package fr.brarivan.perseus.server.app.controllers.attachments;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.ExtAttachmentDescriptor;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSearchService;
import fr.brarivan.perseus.server.services.api.model.ModelSummary;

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
 * The type and field values give the schema coordinate this fetcher is registered for.
 */
@QueryDataFetcher(type = "ModelSummary", field = "unsynchronizedAttachments")
public class ModelSummaryUnsynchronizedAttachmentsDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<ExtAttachmentDescriptor>> {
    
	private static final Logger LOG = LoggerFactory.getLogger(ModelSummaryUnsynchronizedAttachmentsDataFetcher.class);
	
    private final IExtAttachmentSearchService extAttachmentSearchService;

    public ModelSummaryUnsynchronizedAttachmentsDataFetcher(IExtAttachmentSearchService extAttachmentSearchService) {
        this.extAttachmentSearchService = Objects.requireNonNull(extAttachmentSearchService);
    }

    @Override
    public List<ExtAttachmentDescriptor> get(DataFetchingEnvironment environment) throws Exception {
        // The source is the parent ModelSummary resolved by GraphQL. It is cast without a check,
        // so another source type throws ClassCastException here.
        final ModelSummary m = environment.getSource();
        
        // Without info logging, neither the message nor the security-context lookup is built. With
        // it on, a uid that is not a decimal long throws NumberFormatException here, before the
        // service is reached.
        if(LOG.isInfoEnabled())
        	LOG.info(String.format("%s - GraphQL Query ModelSummary/unsynchronizedAttachments issued for model '%s' (id=%d)", SecurityContextHolder.getContext().getAuthentication().getName(), m.getName(), Long.parseLong(m.getUid())));
        
        // The uid must parse as a long, for example "42" gives 42, or NumberFormatException ends
        // the fetch. The service's list is returned directly.
        return extAttachmentSearchService.getUnsynchronizedAttachments(Long.parseLong(m.getUid()));
    }

}
