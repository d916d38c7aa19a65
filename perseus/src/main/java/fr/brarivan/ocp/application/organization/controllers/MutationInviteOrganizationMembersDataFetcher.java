/*
 * Serves the inviteOrganizationMembers GraphQL mutation: the raw input argument is converted by
 * Jackson into an InviteOrganizationMembersInput and handed to the organization application
 * service, whose payload becomes the mutation's result. The fetcher keeps no state beyond its two
 * injected collaborators.
 */
package fr.brarivan.ocp.application.organization.controllers;

import fr.brarivan.ocp.application.organization.dto.InviteOrganizationMembersInput;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

/**
 * Adds accounts, by username, to the members of an organization.
 */
@MutationDataFetcher(type = "Mutation", field = "inviteOrganizationMembers")
public class MutationInviteOrganizationMembersDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IOrganizationApplicationService organizationApplicationService;

    public MutationInviteOrganizationMembersDataFetcher(ObjectMapper objectMapper, IOrganizationApplicationService organizationApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.organizationApplicationService = Objects.requireNonNull(organizationApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        // The argument arrives as the untyped structure the GraphQL engine built from the request;
        // convertValue binds it to the input record by field name, so the schema's field names are
        // what fill the record components.
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        InviteOrganizationMembersInput input = this.objectMapper.convertValue(argument, InviteOrganizationMembersInput.class);
        // Authorization, the username lookups and the invitation itself all happen inside the
        // service; this fetcher only returns whatever payload it produces.
        return this.organizationApplicationService.inviteMembers(input);
    }
}
