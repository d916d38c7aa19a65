/*
 * Resolves the licenses field of ViewerCapabilities to an empty Object; being non-null lets
 * graphql-java resolve the nested fields, which take nothing from it.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "ViewerCapabilities", field = "licenses")
public class ViewerCapabilitiesLicensesDataFetcher implements IDataFetcherWithFieldCoordinates<Object> {

    @Override
    public Object get(DataFetchingEnvironment environment) throws Exception {
        /*
         * The capabilities are configured via the local context.
         */
        return new Object();
    }
}
