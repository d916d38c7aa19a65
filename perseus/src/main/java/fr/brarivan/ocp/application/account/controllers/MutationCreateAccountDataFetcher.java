/*
 * Resolves the createAccount GraphQL mutation. The input argument is converted with Jackson into a
 * CreateAccountInput, and the account creation service turns it into the payload returned to the
 * client. The fetcher keeps no state between requests beyond its two injected collaborators.
 */
package fr.brarivan.ocp.application.account.controllers;

import fr.brarivan.ocp.application.account.dto.CreateAccountInput;
import fr.brarivan.ocp.application.account.services.api.IAccountCreationApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

/**
 * Controller used to process the GraphQL mutation used to create accounts.
 *
 *
 */
@MutationDataFetcher(type = "Mutation", field = "createAccount")
public class MutationCreateAccountDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Argument name under which GraphQL delivers the mutation input.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IAccountCreationApplicationService accountCreationApplicationService;

    public MutationCreateAccountDataFetcher(ObjectMapper objectMapper,
            IAccountCreationApplicationService accountCreationApplicationService) {
        // Checking the collaborators here means a misconfigured fetcher fails when it is built
        // rather than during a request.
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.accountCreationApplicationService = Objects.requireNonNull(accountCreationApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // Jackson maps the untyped argument onto the DTO; if the argument is absent, convertValue
        // returns null, and that null is passed on to the service.
        CreateAccountInput input = this.objectMapper.convertValue(argument, CreateAccountInput.class);

        // Validation and persistence happen in the service, which reports their outcome through
        // the payload.
        return this.accountCreationApplicationService.createAccount(input);
    }
}
