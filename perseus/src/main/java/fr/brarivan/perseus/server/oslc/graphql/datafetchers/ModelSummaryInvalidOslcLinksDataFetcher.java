/*
 * Resolves the invalidLinks field of a ModelSummary, the summary counterpart of the Model fetcher.
 * It logs the request with the current user's name, passes the model's identifier to the same link
 * service call, and returns the list of invalid link descriptors unchanged.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.oslc.api.IOslcLinkService;
import fr.brarivan.perseus.server.oslc.api.graphql.InvalidOslcLinkDescriptor;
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
 * Fetches the invalid OSLC links data for a specific model.
 */
@QueryDataFetcher(type = "ModelSummary", field = "invalidLinks")
public class ModelSummaryInvalidOslcLinksDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<InvalidOslcLinkDescriptor>> {

    private static final Logger LOG = LoggerFactory.getLogger(ModelSummaryInvalidOslcLinksDataFetcher.class);

    private final IOslcLinkService oslcLinkService;

    public ModelSummaryInvalidOslcLinksDataFetcher(IOslcLinkService oslcLinkService) {
        this.oslcLinkService = Objects.requireNonNull(oslcLinkService);
    }

    @Override
    public List<InvalidOslcLinkDescriptor> get(DataFetchingEnvironment environment) throws Exception {
        ModelSummary model = environment.getSource();
        if (LOG.isInfoEnabled()) {
            // The id is formatted with %s rather than %d, so it is printed as text whatever type
            // getId returns.
            LOG.info(String.format("%s - GraphQL Query ModelSummary/invalidLinks issued for model '%s' (id=%s)", //$NON-NLS-1$
                    SecurityContextHolder.getContext().getAuthentication().getName(), model.getName(), model.getId()));
        }

        // The uid string is parsed into the Long id that the link service takes. A uid such as
        // "42" queries model 42, while a non-numeric uid throws NumberFormatException and fails
        // the field.
        return this.oslcLinkService.getInvalidLinks(Long.valueOf(model.getUid()));
    }

}
