/*
 * Resolves the Viewer.asAdmin GraphQL field from the current security context. Server admins get
 * an empty AdminDTO, and its presence is what marks them as admins, while anyone else gets null.
 */
package fr.brarivan.ocp.application.admin.controllers;

import fr.brarivan.ocp.application.admin.dto.AdminDTO;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Query data fetcher implementation used to retrieve an admin from its viewer.
 * 
 */
@QueryDataFetcher(type = "Viewer", field = "asAdmin")
public class ViewerAsAdminDataFetcher implements IDataFetcherWithFieldCoordinates<AdminDTO> {
    
    @Override
    public AdminDTO get(DataFetchingEnvironment environment) throws Exception {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Spring Security stores role names with the ROLE_ prefix, so this matches the same role
        // that hasRole('Server Admin') checks in the application services.
        var isServerAdmin = authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(authority -> authority.equals("ROLE_Server Admin"));
        if (isServerAdmin) {
            return new AdminDTO();
        } else {
            return null;
        }
    }

}
