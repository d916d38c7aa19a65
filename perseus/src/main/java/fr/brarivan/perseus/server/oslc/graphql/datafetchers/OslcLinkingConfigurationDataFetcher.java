/*
 * Serves the Viewer's oslcLinkingConfiguration field by returning the linking configuration
 * service's default JSON configuration as a raw string. Apart from logging the requesting user's
 * name, it reads no argument or source object, so the result depends only on the service.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

@QueryDataFetcher(type = "Viewer", field = "oslcLinkingConfiguration")
public class OslcLinkingConfigurationDataFetcher implements IDataFetcherWithFieldCoordinates<String> {

    private static final Logger LOG = LoggerFactory.getLogger(OslcLinkingConfigurationDataFetcher.class);
    /**
     * Set once in the constructor and required to be non-null.
     */
    private IOslcLinkingConfigurationService oslcLinkingConfigurationService;

    public OslcLinkingConfigurationDataFetcher(IOslcLinkingConfigurationService oslcLinkingConfigurationService) {
        this.oslcLinkingConfigurationService = Objects.requireNonNull(oslcLinkingConfigurationService);
    }

    @Override
    public String get(DataFetchingEnvironment environment) throws Exception {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - GraphQL Query oslcLinkingConfiguration issued", //$NON-NLS-1$
                    SecurityContextHolder.getContext().getAuthentication().getName()));
        }

        return this.oslcLinkingConfigurationService.getDefaultJsonConfiguration();
    }

}
