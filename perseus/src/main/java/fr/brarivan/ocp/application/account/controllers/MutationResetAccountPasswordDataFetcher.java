/*
 * Resolves the resetAccountPassword GraphQL mutation. The raw input argument is converted by
 * Jackson into a ResetAccountPasswordInput and given to the account update service, whose payload
 * is returned unchanged. The fetcher does no validation of its own.
 */
package fr.brarivan.ocp.application.account.controllers;

import fr.brarivan.ocp.application.account.dto.ResetAccountPasswordInput;
import fr.brarivan.ocp.application.account.services.api.IAccountUpdateApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

/**
 * Controller used to process the GraphQL mutation used to reset the password of an account.
 *
 *
 */
@MutationDataFetcher(type = "Mutation", field = "resetAccountPassword")
public class MutationResetAccountPasswordDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Argument name used by the schema for the mutation input.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IAccountUpdateApplicationService accountUpdateApplicationService;

    public MutationResetAccountPasswordDataFetcher(ObjectMapper objectMapper,
            IAccountUpdateApplicationService accountUpdateApplicationService) {
        // Both collaborators are required, and a null one is rejected here rather than on the
        // first call.
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.accountUpdateApplicationService = Objects.requireNonNull(accountUpdateApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // convertValue copies the argument's entries into the typed input; a missing argument
        // yields null, which is passed on as is.
        ResetAccountPasswordInput input = this.objectMapper.convertValue(argument, ResetAccountPasswordInput.class);

        // The password change itself and its outcome reporting belong to the service; this line
        // only forwards the request.
        return this.accountUpdateApplicationService.resetAccountPassword(input);
    }
}
