package fr.brarivan.ocp.application.capabilities.controllers;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Fetches settings capabilities of an organization.
 *
 */
@QueryDataFetcher(type = "OrganizationCapabilities", field = "settings")
public class OrganizationCapabilitiesSettingsDataFetcher implements IDataFetcherWithFieldCoordinates<Object> {

    /**
     * Returns an empty placeholder so GraphQL can descend into the settings fields, which read the
     * organization name from the local context instead of this source.
     */
    @Override
    public Object get(DataFetchingEnvironment environment) throws Exception {
        /*
         * The whole settings capabilities is configured via the local context.
         */
        return new Object();
    }
}
