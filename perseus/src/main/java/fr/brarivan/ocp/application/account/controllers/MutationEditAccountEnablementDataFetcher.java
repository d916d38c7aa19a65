/*
 * Resolves the editAccountEnablement GraphQL mutation. The raw input argument is converted by
 * Jackson into an EditAccountEnablementInput, which the account update service applies before
 * returning a payload. The same service also backs the password reset mutation.
 */
package fr.brarivan.ocp.application.account.controllers;

import fr.brarivan.ocp.application.account.dto.EditAccountEnablementInput;
import fr.brarivan.ocp.application.account.services.api.IAccountUpdateApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

/**
 * Controller used to process the GraphQL mutation used to edit the enablement of an account.
 *
 *
 */
@MutationDataFetcher(type = "Mutation", field = "editAccountEnablement")
public class MutationEditAccountEnablementDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Key of the single argument that holds the mutation input object.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IAccountUpdateApplicationService accountUpdateApplicationService;

    public MutationEditAccountEnablementDataFetcher(ObjectMapper objectMapper,
            IAccountUpdateApplicationService accountUpdateApplicationService) {
        // The constructor rejects null collaborators so that get can use them without checks.
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.accountUpdateApplicationService = Objects.requireNonNull(accountUpdateApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // Jackson turns the argument map into the typed input; an argument it cannot bind to the
        // DTO makes this line throw before the service is reached.
        EditAccountEnablementInput input = this.objectMapper.convertValue(argument, EditAccountEnablementInput.class);

        // The service decides how the enablement change is applied and returns the payload the
        // mutation exposes.
        return this.accountUpdateApplicationService.editAccountEnablement(input);
    }
}
