/*
 * Resolves the removeAccountRole GraphQL mutation. The input argument is converted with Jackson
 * into a RemoveAccountRoleInput and passed to the account role service, the same service that adds
 * roles, whose payload is returned as the mutation result.
 */
package fr.brarivan.ocp.application.account.controllers;

import fr.brarivan.ocp.application.account.dto.RemoveAccountRoleInput;
import fr.brarivan.ocp.application.role.services.api.IAccountRoleApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

/**
 * Controller used to process the GraphQL mutation used to remove a role from an account.
 *
 *
 */
@MutationDataFetcher(type = "Mutation", field = "removeAccountRole")
public class MutationRemoveAccountRoleDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Name of the GraphQL argument holding the input object.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IAccountRoleApplicationService accountRoleApplicationService;

    public MutationRemoveAccountRoleDataFetcher(ObjectMapper objectMapper,
            IAccountRoleApplicationService accountRoleApplicationService) {
        // A missing ObjectMapper or service bean fails fast with a NullPointerException at
        // construction.
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.accountRoleApplicationService = Objects.requireNonNull(accountRoleApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // The conversion binds the untyped argument to the DTO; if it cannot be bound, Jackson
        // throws and the role is never touched.
        RemoveAccountRoleInput input = this.objectMapper.convertValue(argument, RemoveAccountRoleInput.class);

        // Any error from removing the role is reported through the payload built by the service.
        return this.accountRoleApplicationService.removeAccountRole(input);
    }
}
