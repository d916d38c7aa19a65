/*
 * Supplies the authentication method that the viewer authentication fetcher reports.
 */
package fr.brarivan.ocp.application.authentication.services.api;

import fr.brarivan.ocp.application.authentication.dto.AuthenticationMethod;

public interface IViewerAuthenticationMethodProvider {

    AuthenticationMethod getAuthenticationMethod();
}
