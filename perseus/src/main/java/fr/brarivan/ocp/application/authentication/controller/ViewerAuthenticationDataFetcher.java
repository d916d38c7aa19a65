/*
 * Resolves the authentication field of the Viewer type by asking the method provider for the
 * current authentication method and wrapping it in a DTO.
 */
package fr.brarivan.ocp.application.authentication.controller;

import fr.brarivan.ocp.application.authentication.dto.ViewerAuthenticationDTO;
import fr.brarivan.ocp.application.authentication.services.api.IViewerAuthenticationMethodProvider;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Viewer", field = "authentication")
public class ViewerAuthenticationDataFetcher implements IDataFetcherWithFieldCoordinates<ViewerAuthenticationDTO> {

    private final IViewerAuthenticationMethodProvider authenticationMethodProvider;

    /**
     * A null provider makes construction fail with a NullPointerException.
     */
    public ViewerAuthenticationDataFetcher(IViewerAuthenticationMethodProvider authenticationMethodProvider) {
        this.authenticationMethodProvider = Objects.requireNonNull(authenticationMethodProvider);
    }

    /**
     * A new DTO is built on every call, so the provider is asked again each time; neither the
     * environment nor its source viewer is read.
     */
    @Override
    public ViewerAuthenticationDTO get(DataFetchingEnvironment environment) throws Exception {
        return new ViewerAuthenticationDTO(this.authenticationMethodProvider.getAuthenticationMethod());
    }
}
