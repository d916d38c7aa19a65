/*
 * Resolves the deleteProjectRevision GraphQL mutation. It converts the raw input argument into a
 * DeleteProjectRevisionInput with Jackson and hands it straight to the project revision
 * application service. The service's payload is returned synchronously.
 */
package fr.brarivan.ocp.application.history.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.history.dto.DeleteProjectRevisionInput;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@MutationDataFetcher(type = "Mutation", field = "deleteProjectRevision")
public class MutationDeleteProjectRevisionDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IProjectRevisionApplicationService projectRevisionApplicationService;

    public MutationDeleteProjectRevisionDataFetcher(ObjectMapper objectMapper, IProjectRevisionApplicationService projectRevisionApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.projectRevisionApplicationService = Objects.requireNonNull(projectRevisionApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        // The argument is looked up under the name input, the mutation's single input parameter.
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // convertValue maps the argument's fields onto the input type; if Jackson cannot map a
        // value it throws, and since nothing here catches it, the exception propagates out of get.
        DeleteProjectRevisionInput input = this.objectMapper.convertValue(argument, DeleteProjectRevisionInput.class);
        return this.projectRevisionApplicationService.deleteProjectRevision(input);
    }
}
