/*
 * Handles the createOwnedProject GraphQL mutation. It reads the raw "input" argument, has Jackson
 * convert it into a CreateOwnedProjectInput record, and hands that record to the owned-project
 * application service. The payload the service builds, whether success or error, is returned to
 * the client unchanged. Permission checks and error payloads come from that service, not from this
 * class.
 */
package fr.brarivan.ocp.application.projects.controllers;

import fr.brarivan.ocp.application.projects.dto.CreateOwnedProjectInput;
import fr.brarivan.ocp.application.projects.services.api.IOwnedProjectApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

/**
 * Data fetcher used to create a project.
 *
 */
@MutationDataFetcher(type = "Mutation", field = "createOwnedProject")
public class MutationCreateOwnedProjectDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {
    /**
     * Must match the argument name declared for the mutation in the GraphQL schema, or getArgument
     * finds nothing.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IOwnedProjectApplicationService ownedProjectApplicationService;

    public MutationCreateOwnedProjectDataFetcher(ObjectMapper objectMapper, IOwnedProjectApplicationService ownedProjectApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.ownedProjectApplicationService = Objects.requireNonNull(ownedProjectApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        var argument = environment.getArgument(INPUT_ARGUMENT);
        // convertValue maps the argument's entries by name onto the record components; a value it
        // cannot convert, such as a malformed UUID id, makes it throw instead of producing an
        // error payload.
        var input = this.objectMapper.convertValue(argument, CreateOwnedProjectInput.class);
        return this.ownedProjectApplicationService.createOwnedProject(input);
    }
}
