/*
 * Resolves the notifications field of ViewerCapabilities to a new, empty object on each call; the
 * object holds no data, so any field beneath it must be computed by its own fetcher.
 */
package fr.brarivan.ocp.notifications.application.controllers;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "ViewerCapabilities", field = "notifications")
public class ViewerCapabilitiesNotificationsDataFetcher implements IDataFetcherWithFieldCoordinates<Object> {

  @Override
  public Object get(DataFetchingEnvironment environment) throws Exception {
    // Non-null placeholder so that the nested capability fields get resolved
    return new Object();
  }

}
