/*
 * Resolves the availableRoles field of the GraphQL Viewer type by returning every role from the
 * role application service. It reads nothing from the fetching environment.
 */
package fr.brarivan.ocp.application.role.controllers;

import fr.brarivan.ocp.application.role.dto.RoleDTO;
import fr.brarivan.ocp.application.role.services.api.IRoleApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Viewer", field = "availableRoles")
public class ViewerAvailableRolesDataFetcher implements IDataFetcherWithFieldCoordinates<List<RoleDTO>> {

    private final IRoleApplicationService roleApplicationService;

    public ViewerAvailableRolesDataFetcher(IRoleApplicationService roleApplicationService) {
        this.roleApplicationService = Objects.requireNonNull(roleApplicationService);
    }

    @Override
    public List<RoleDTO> get(DataFetchingEnvironment environment) throws Exception {
        // Any authorisation check belongs to the service. The RoleApplicationService
        // implementation guards findAll with a hasPermission expression, so a refused viewer is
        // stopped there and not in this fetcher.
        return this.roleApplicationService.findAll();
    }
}
