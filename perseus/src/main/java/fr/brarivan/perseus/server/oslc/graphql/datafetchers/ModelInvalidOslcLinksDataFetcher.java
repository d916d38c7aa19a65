/*
 * Resolves the invalidLinks field of a Model by handing the model id from the GraphQL source to
 * the OSLC link service, which computes the invalid links. The class only logs the request with
 * the current user's name and returns the service result unchanged.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkService;
import fr.brarivan.perseus.server.oslc.api.graphql.InvalidOslcLinkDescriptor;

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
 * Fetches the invalid OSLC links data for a specific model.
 */
@QueryDataFetcher(type = "Model", field = "invalidLinks")
public class ModelInvalidOslcLinksDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<InvalidOslcLinkDescriptor>> {

    private static final Logger LOG = LoggerFactory.getLogger(ModelInvalidOslcLinksDataFetcher.class);

    private final IOslcLinkService oslcLinkService;

    public ModelInvalidOslcLinksDataFetcher(IOslcLinkService oslcLinkService) {
        this.oslcLinkService = Objects.requireNonNull(oslcLinkService);
    }

    /**
     * Narrows the declared Collection return type to List, which is what the link service returns.
     */
    @Override
    public List<InvalidOslcLinkDescriptor> get(DataFetchingEnvironment environment) throws Exception {
        ModelDTO model = environment.getSource();
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - GraphQL Query Model/invalidLinks issued for model '%s' (id=%d)", //$NON-NLS-1$
                    SecurityContextHolder.getContext().getAuthentication().getName(), model.getName(), model.getId()));
        }

        // The numeric id of the ModelDTO is used directly, whereas the ModelSummary variant has to
        // parse its uid.
        return this.oslcLinkService.getInvalidLinks(model.getId());
    }

}
