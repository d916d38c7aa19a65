/*
 * Resolves the grantProjectAccess GraphQL mutation. The raw "input" argument is bound by Jackson
 * into a GrantProjectAccessInput, then passed to the team service's grantProjectAccess, whose
 * payload is returned unchanged. No validation or translation of the outcome happens here; success
 * and error payloads are built by the service.
 */
package fr.brarivan.ocp.application.team.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.team.dto.GrantProjectAccessInput;
import fr.brarivan.ocp.application.team.services.api.ITeamApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@MutationDataFetcher(type = "Mutation", field = "grantProjectAccess")
public class MutationGrantProjectAccessDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ITeamApplicationService teamApplicationService;

    public MutationGrantProjectAccessDataFetcher(ObjectMapper objectMapper, ITeamApplicationService teamApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.teamApplicationService = Objects.requireNonNull(teamApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // Conversion maps the GraphQL argument map onto the DTO's properties by name. A null
        // argument yields a null input that is still forwarded, and values Jackson cannot bind
        // raise IllegalArgumentException out of get.
        GrantProjectAccessInput input = this.objectMapper.convertValue(argument, GrantProjectAccessInput.class);

        return this.teamApplicationService.grantProjectAccess(input);
    }
}
