/*
 * Resolves an Organization's capabilities field to a new OrganizationCapabilitiesDTO holding only
 * the organization name, which the OrganizationCapabilities field fetchers read as their parent
 * value.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.capabilities.dto.OrganizationCapabilitiesDTO;
import fr.brarivan.ocp.application.organization.dto.OrganizationDTO;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Organization", field = "capabilities")
public class OrganizationCapabilitiesDataFetcher implements IDataFetcherWithFieldCoordinates<Object> {

    @Override
    public Object get(DataFetchingEnvironment environment) throws Exception {
        OrganizationDTO organizationDTO = environment.getSource();
        // No capability is checked here; each boolean field runs its own evaluator call only when
        // it is selected.
        return new OrganizationCapabilitiesDTO(organizationDTO.name());
    }
}
