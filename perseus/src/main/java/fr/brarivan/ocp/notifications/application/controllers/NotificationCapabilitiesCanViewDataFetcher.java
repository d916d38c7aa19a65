/*
 * Resolves the canView field of NotificationCapabilities to a flag fixed at construction,
 * returning that same value for every query and ignoring the request environment.
 */
package fr.brarivan.ocp.notifications.application.controllers;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.beans.factory.annotation.Value;

@QueryDataFetcher(type = "NotificationCapabilities", field = "canView")
public class NotificationCapabilitiesCanViewDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

  private final boolean canViewNotifications;

  /**
   * Spring injects the ocp.notifications.enabled property here; when the property is absent the
   * default false applies, so canView is false unless configuration sets it to true.
   */
  public NotificationCapabilitiesCanViewDataFetcher(@Value("${ocp.notifications.enabled:false}") boolean canViewNotifications) {
    this.canViewNotifications = canViewNotifications;
  }

  @Override
  public Boolean get(DataFetchingEnvironment environment) throws Exception {
    return this.canViewNotifications;
  }
}
