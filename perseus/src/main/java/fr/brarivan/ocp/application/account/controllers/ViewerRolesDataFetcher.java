/*
 * Resolves the Viewer.roles field by returning the roles that the role service finds for the
 * current user; no arguments are read.
 */
package fr.brarivan.ocp.application.account.controllers;

import fr.brarivan.ocp.application.role.dto.RoleDTO;
import fr.brarivan.ocp.application.role.services.api.IRoleApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Controller used to retrieve the list of all the roles of the current user.
 *
 *
 */
@QueryDataFetcher(type = "Viewer", field = "roles")
public class ViewerRolesDataFetcher implements IDataFetcherWithFieldCoordinates<List<RoleDTO>> {

    private final IRoleApplicationService roleApplicationService;

    public ViewerRolesDataFetcher(IRoleApplicationService roleApplicationService) {
        this.roleApplicationService = Objects.requireNonNull(roleApplicationService);
    }

    @Override
    public List<RoleDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The service works out the current user itself, so the DataFetchingEnvironment is not
        // used.
        return this.roleApplicationService.findCurrentUserRoles();
    }
}
