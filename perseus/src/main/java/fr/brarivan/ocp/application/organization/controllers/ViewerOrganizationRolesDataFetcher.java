/*
 * Resolves the Viewer organizationRoles field by returning the role list from the organization
 * role service unchanged, without reading any argument. With the shown implementation, that list
 * is the fixed pair admin and member.
 */
package fr.brarivan.ocp.application.organization.controllers;

import fr.brarivan.ocp.application.organization.dto.OrganizationRoleDTO;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationRoleApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Viewer", field = "organizationRoles")
public class ViewerOrganizationRolesDataFetcher implements IDataFetcherWithFieldCoordinates<List<OrganizationRoleDTO>> {

private final IOrganizationRoleApplicationService organizationRoleApplicationService;

public ViewerOrganizationRolesDataFetcher(IOrganizationRoleApplicationService organizationRoleApplicationService) {
    this.organizationRoleApplicationService = Objects.requireNonNull(organizationRoleApplicationService);
}

@Override
public List<OrganizationRoleDTO> get(DataFetchingEnvironment environment) throws Exception {
    // Unlike the role edit operation in the same service, findAll carries no PreAuthorize rule.
    return this.organizationRoleApplicationService.findAll();
}
}
