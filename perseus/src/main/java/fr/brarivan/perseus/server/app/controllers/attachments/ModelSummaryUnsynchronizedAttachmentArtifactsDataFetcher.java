/*
 * Answers the unsynchronizedAttachmentArtifacts field of a ModelSummary GraphQL object. It turns
 * the summary's string uid into a numeric model id and returns the attachment search service's
 * result for that id. Before the lookup, it logs the request at info level with the authenticated
 * user's name.
 */
package fr.brarivan.perseus.server.app.controllers.attachments;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.ExtAttachmentArtifactDescriptor;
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
 * The type and field values name the schema coordinate this fetcher answers.
 */
@QueryDataFetcher(type = "ModelSummary", field = "unsynchronizedAttachmentArtifacts")
public class ModelSummaryUnsynchronizedAttachmentArtifactsDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<ExtAttachmentArtifactDescriptor>> {
    
	private static final Logger LOG = LoggerFactory.getLogger(ModelSummaryUnsynchronizedAttachmentArtifactsDataFetcher.class);
	
    private final IExtAttachmentSearchService extAttachmentSearchService;

    public ModelSummaryUnsynchronizedAttachmentArtifactsDataFetcher(IExtAttachmentSearchService extAttachmentSearchService) {
        this.extAttachmentSearchService = Objects.requireNonNull(extAttachmentSearchService);
    }

    @Override
    public List<ExtAttachmentArtifactDescriptor> get(DataFetchingEnvironment environment) throws Exception {
        // GraphQL supplies the parent object as the source. The assignment casts it to
        // ModelSummary unchecked, so a source of any other type fails with ClassCastException.
        final ModelSummary m = environment.getSource();
        
        // The guard skips formatting the message and reading the security context when info
        // logging is off. The uid is parsed here and again below, so with info enabled a
        // non-numeric uid already fails in this call with NumberFormatException.
        if(LOG.isInfoEnabled())
        	LOG.info(String.format("%s - GraphQL Query ModelSummary/unsynchronizedAttachmentArtifacts issued for model '%s' (id=%d)", SecurityContextHolder.getContext().getAuthentication().getName(), m.getName(), Long.parseLong(m.getUid())));
        
        // The List return type narrows the interface's Collection type. The service's list is
        // returned as is.
        return extAttachmentSearchService.getUnsynchronizedAttachmentArtifacts(Long.parseLong(m.getUid()));
    }

}
