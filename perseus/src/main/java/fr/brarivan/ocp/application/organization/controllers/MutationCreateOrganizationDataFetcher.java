/*
 * Resolves the createOrganization mutation by reading the input argument, turning it into a
 * CreateOrganizationInput with Jackson and returning the organization application service's
 * payload unchanged.
 */
package fr.brarivan.ocp.application.organization.controllers;

import fr.brarivan.ocp.application.organization.dto.CreateOrganizationInput;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

/**
 * Creates an organization whose administrator is the viewer.
 */
@MutationDataFetcher(type = "Mutation", field = "createOrganization")
public class MutationCreateOrganizationDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Must match the argument name declared for this field in the GraphQL schema, or getArgument
     * finds nothing.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IOrganizationApplicationService organizationApplicationService;

    public MutationCreateOrganizationDataFetcher(ObjectMapper objectMapper, IOrganizationApplicationService organizationApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.organizationApplicationService = Objects.requireNonNull(organizationApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        // GraphQL hands input objects over as maps; convertValue binds their keys to the
        // properties of the same names in the input type.
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        CreateOrganizationInput input = this.objectMapper.convertValue(argument, CreateOrganizationInput.class);
        // The fetcher adds no checks of its own and passes the service's payload through as the
        // field's value.
        return this.organizationApplicationService.createOrganization(input);
    }
}
