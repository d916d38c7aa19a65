/*
 * Resolves the Viewer.user field by finding a user by the username argument and falling back to
 * the name of the authenticated principal when no username is given. An unknown username gives
 * null.
 */
package fr.brarivan.ocp.application.account.controllers;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.account.services.api.IAccountSearchApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Controller used to obtain information about a user, the current user by default.
 *
 *
 */
@QueryDataFetcher(type = "Viewer", field = "user")
public class ViewerUserDataFetcher implements IDataFetcherWithFieldCoordinates<UserDTO> {

    private static final String USERNAME_ARGUMENT = "username";

    private final IAccountSearchApplicationService accountSearchApplicationService;

    public ViewerUserDataFetcher(IAccountSearchApplicationService accountSearchApplicationService) {
        this.accountSearchApplicationService = Objects.requireNonNull(accountSearchApplicationService);
    }

    @Override
    public UserDTO get(DataFetchingEnvironment environment) throws Exception {
        // The fallback name is computed before the argument is checked, so an authentication must
        // be present in the security context even when a username is supplied.
        String username = environment.getArgumentOrDefault(USERNAME_ARGUMENT, SecurityContextHolder.getContext().getAuthentication().getName());
        // An empty Optional maps to null, making the field null instead of raising an error.
        return this.accountSearchApplicationService.findUserByUsername(username).orElse(null);
    }
}
