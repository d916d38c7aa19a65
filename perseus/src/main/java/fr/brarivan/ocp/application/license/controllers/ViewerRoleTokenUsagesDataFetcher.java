/*
 * Resolves the roleTokenUsages field of the Viewer type by returning per-role token counts from
 * the role token search service, with no filtering or transformation here.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.RoleTokenUsageDTO;
import fr.brarivan.ocp.application.license.services.api.IRoleTokenSearchApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Viewer", field = "roleTokenUsages")
public class ViewerRoleTokenUsagesDataFetcher implements IDataFetcherWithFieldCoordinates<List<RoleTokenUsageDTO>> {

	private final IRoleTokenSearchApplicationService tokenSearchApplicationService;

	public ViewerRoleTokenUsagesDataFetcher(IRoleTokenSearchApplicationService tokenSearchApplicationService) {
		this.tokenSearchApplicationService = Objects.requireNonNull(tokenSearchApplicationService);
	}

	@Override
	public List<RoleTokenUsageDTO> get(DataFetchingEnvironment environment) throws Exception {
		// No argument is read from the environment; the service's list, holding each role's total
		// and assigned token counts, goes straight to the response.
		return this.tokenSearchApplicationService.getRoleTokenUsages();
	}
}
