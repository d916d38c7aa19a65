/*
 * Resolves the addAccountRole GraphQL mutation by turning the raw input argument into an
 * AddAccountRoleInput with Jackson and passing it to the account role service, whose payload
 * becomes the mutation result. Both collaborators are injected through the constructor and must
 * not be null.
 */
package fr.brarivan.ocp.application.account.controllers;

import fr.brarivan.ocp.application.account.dto.AddAccountRoleInput;
import fr.brarivan.ocp.application.role.services.api.IAccountRoleApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

/**
 * Controller used to process the GraphQL mutation used to add a role to an account.
 *
 *
 */
@MutationDataFetcher(type = "Mutation", field = "addAccountRole")
public class MutationAddAccountRoleDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Name of the GraphQL argument that carries the whole mutation input object.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IAccountRoleApplicationService accountRoleApplicationService;

    public MutationAddAccountRoleDataFetcher(ObjectMapper objectMapper,
            IAccountRoleApplicationService accountRoleApplicationService) {
        // A null collaborator fails here with a NullPointerException when the fetcher is built,
        // not on the first request.
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.accountRoleApplicationService = Objects.requireNonNull(accountRoleApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // convertValue binds the argument map onto the DTO's properties; a value Jackson cannot
        // bind makes it throw, and that exception leaves get unchanged.
        AddAccountRoleInput input = this.objectMapper.convertValue(argument, AddAccountRoleInput.class);

        // Success or failure is carried in the returned payload, not by an exception from this
        // fetcher.
        return this.accountRoleApplicationService.addAccountRole(input);
    }
}
