/*
 * Serves the removeOrganizationMember GraphQL mutation: the raw input argument is converted by
 * Jackson into a RemoveOrganizationMemberInput and passed to the member-removal application
 * service, whose payload is returned as the mutation's result. Apart from its two injected
 * collaborators, the fetcher holds no state.
 */
package fr.brarivan.ocp.application.organization.controllers;

import fr.brarivan.ocp.application.organization.dto.RemoveOrganizationMemberInput;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationMemberRemovalApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

/**
 * Removes a member from an organization.
 */
@MutationDataFetcher(type = "Mutation", field = "removeOrganizationMember")
public class MutationRemoveOrganizationMemberDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IOrganizationMemberRemovalApplicationService organizationMemberRemovalApplicationService;

    public MutationRemoveOrganizationMemberDataFetcher(ObjectMapper objectMapper, IOrganizationMemberRemovalApplicationService organizationMemberRemovalApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.organizationMemberRemovalApplicationService = Objects.requireNonNull(organizationMemberRemovalApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        // The argument is the untyped structure built by the GraphQL engine; convertValue binds it
        // to the input record by field name, so the schema's field names must line up with the
        // record components.
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        RemoveOrganizationMemberInput input = this.objectMapper.convertValue(argument, RemoveOrganizationMemberInput.class);
        // Removal goes through a service of its own, not the general organization service used for
        // invitations.
        return this.organizationMemberRemovalApplicationService.removeMember(input);
    }
}
