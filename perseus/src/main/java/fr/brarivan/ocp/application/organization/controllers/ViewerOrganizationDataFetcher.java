/*
 * Resolves the Viewer organization field by looking up an organization by its name argument and
 * wrapping the resulting DTO in a DataFetcherResult. The lookup goes through the search
 * application service. The requested name is also stored in the result's local context, so it is
 * available to the fetchers of this field's children even when no organization was found.
 */
package fr.brarivan.ocp.application.organization.controllers;

import fr.brarivan.ocp.application.organization.dto.OrganizationDTO;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationSearchApplicationService;

import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Used to compute the value of the Viewer#organization field.
 */
@QueryDataFetcher(type = "Viewer", field = "organization")
public class ViewerOrganizationDataFetcher implements IDataFetcherWithFieldCoordinates<DataFetcherResult<OrganizationDTO>> {

    private static final String NAME_ARGUMENT = "name";

    private final IOrganizationSearchApplicationService organizationSearchApplicationService;

    public ViewerOrganizationDataFetcher(IOrganizationSearchApplicationService organizationSearchApplicationService) {
        this.organizationSearchApplicationService = Objects.requireNonNull(organizationSearchApplicationService);
    }

    @Override
    public DataFetcherResult<OrganizationDTO> get(DataFetchingEnvironment environment) throws Exception {
        String name = environment.getArgument(NAME_ARGUMENT);
        Optional<OrganizationDTO> optionalOrganization = this.organizationSearchApplicationService.findByName(name);
        // An empty result yields null for the field.
        OrganizationDTO organization = optionalOrganization.orElse(null);
        Map<String, Object> localContext = new HashMap<>();
        // GraphQL Java passes this local context down to the data fetchers of the child fields, so
        // any fetcher that reads the name must use the same organizationName key.
        localContext.put("organizationName", name);

        // Data may be null here while the local context is still set.
        return DataFetcherResult.<OrganizationDTO> newResult().data(organization).localContext(localContext).build();
    }
}
