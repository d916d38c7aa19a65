/*
 * Resolves the linkDescriptorsByFriend field of a Model, returning the model's OSLC link
 * descriptors grouped per friend server. The model id comes from the GraphQL source and the friend
 * server URLs from the friendURLs argument. Both go straight to the link service, which does the
 * grouping, after the request is logged with the current user's name.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkService;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkDescriptorsByFriend;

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
 * Service fetching the OSLC links for a specific model.
 */
@QueryDataFetcher(type = "Model", field = "linkDescriptorsByFriend")
public class ModelOslcLinksDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<OslcLinkDescriptorsByFriend>> {

    private static final Logger LOG = LoggerFactory.getLogger(ModelOslcLinksDataFetcher.class);

    /**
     * Must match the argument name declared in the GraphQL schema, otherwise getArgument yields no
     * value for the friend URLs.
     */
    private static final String FRIEND_URLS_ARGUMENT = "friendURLs";

    private final IOslcLinkService oslcLinkService;

    public ModelOslcLinksDataFetcher(IOslcLinkService oslcLinkService) {
        this.oslcLinkService = Objects.requireNonNull(oslcLinkService);
    }

    @Override
    public Collection<OslcLinkDescriptorsByFriend> get(DataFetchingEnvironment environment) throws Exception {
        ModelDTO model = environment.getSource();
        List<String> friendURLs = environment.getArgument(FRIEND_URLS_ARGUMENT);
        if (LOG.isInfoEnabled()) {
            // The number of friend URLs is logged as the number of friend servers queried.
            LOG.info(String.format("%s - GraphQL Query %s issued for model '%s' (id=%d) for %d friend server(s)", //$NON-NLS-1$
                SecurityContextHolder.getContext().getAuthentication().getName(), "linkDescriptorsByFriend", model.getName(), model.getId(), friendURLs.size())); //$NON-NLS-1$
        }

        // The friend URL list is passed to the service exactly as received from the query.
        return this.oslcLinkService.getOslcLinkDescriptorsByFriend(model.getId(), friendURLs);
    }

}
