/*
 * Resolves the editOrganizationRole mutation: the input argument is converted by Jackson into an
 * EditOrganizationRoleInput and handed to the organization role application service, whose payload
 * is returned as the result.
 */
package fr.brarivan.ocp.application.organization.controllers;

import fr.brarivan.ocp.application.organization.dto.EditOrganizationRoleInput;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationRoleApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

/**
 * Changes the role of a member in an organization.
 */
@MutationDataFetcher(type = "Mutation", field = "editOrganizationRole")
public class MutationEditOrganizationRoleDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Must match the argument name declared for this field in the GraphQL schema, or getArgument
     * finds nothing.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IOrganizationRoleApplicationService organizationRoleApplicationService;

    public MutationEditOrganizationRoleDataFetcher(ObjectMapper objectMapper, IOrganizationRoleApplicationService organizationRoleApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.organizationRoleApplicationService = Objects.requireNonNull(organizationRoleApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        // The input object arrives as a map; convertValue binds its keys to the
        // EditOrganizationRoleInput properties of the same names.
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        EditOrganizationRoleInput input = this.objectMapper.convertValue(argument, EditOrganizationRoleInput.class);
        // The fetcher makes no checks itself; the role service's payload becomes the field's value
        // unchanged.
        return this.organizationRoleApplicationService.editOrganizationRole(input);
    }
}
