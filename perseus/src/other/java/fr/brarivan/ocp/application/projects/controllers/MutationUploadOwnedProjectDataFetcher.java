/*
 * Handles the uploadOwnedProject GraphQL mutation. It reads the raw "input" argument, has Jackson
 * convert it into an UploadOwnedProjectInput holding the target id, the uploaded file and the
 * owner id, and hands that record to the owned-project upload service. The payload that service
 * builds is returned to the client unchanged, so any permission checks and error payloads come
 * from the service.
 */
package fr.brarivan.ocp.application.projects.controllers;

import fr.brarivan.ocp.application.projects.dto.UploadOwnedProjectInput;
import fr.brarivan.ocp.application.projects.services.api.IOwnedProjectUploadApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

/**
 * Data fetcher used to upload an existing project.
 *
 */
@MutationDataFetcher(type = "Mutation", field = "uploadOwnedProject")

public class MutationUploadOwnedProjectDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {
    /**
     * Must match the argument name declared for the mutation in the GraphQL schema, or getArgument
     * finds nothing.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IOwnedProjectUploadApplicationService ownedProjectUploadApplicationService;

    public MutationUploadOwnedProjectDataFetcher(ObjectMapper objectMapper, IOwnedProjectUploadApplicationService ownedProjectUploadApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.ownedProjectUploadApplicationService = Objects.requireNonNull(ownedProjectUploadApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        var argument = environment.getArgument(INPUT_ARGUMENT);
        // Entries are mapped by name onto the record components; a value that cannot be converted,
        // such as a malformed UUID id, makes convertValue throw instead of producing an error
        // payload.
        var input = this.objectMapper.convertValue(argument, UploadOwnedProjectInput.class);
        return this.ownedProjectUploadApplicationService.uploadOwnedProject(input);
    }
}
