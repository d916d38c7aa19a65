// Stand-in: the deletion of a project (Mutation.deleteProject), written from this project's calls.
package org.eclipse.sirius.web.application.project.controllers;

import graphql.schema.DataFetchingEnvironment;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;
import org.eclipse.sirius.web.application.project.dto.DeleteProjectInput;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectDeletionService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.api.IMessageService;

/**
 * Answers Mutation.deleteProject: deletes the project if the capability voters grant the signed-in user its "delete"
 * capability, else answers an error payload.
 */
@MutationDataFetcher(type = "Mutation", field = "deleteProject")
public class MutationDeleteProjectDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private final ICapabilityEvaluator capabilityEvaluator;

    private final IProjectDeletionService projectDeletionService;

    private final IMessageService messageService;

    public MutationDeleteProjectDataFetcher(ICapabilityEvaluator capabilityEvaluator, IProjectDeletionService projectDeletionService, IMessageService messageService) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
        this.projectDeletionService = Objects.requireNonNull(projectDeletionService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) {
        Map<String, Object> argument = environment.getArgument("input");
        var input = new DeleteProjectInput(UUID.fromString((String) argument.get("id")), (String) argument.get("projectId"));
        IPayload payload = new ErrorPayload(input.id(), this.messageService.unauthorized());
        if (this.capabilityEvaluator.hasCapability("Project", input.projectId(), "delete")) {
            payload = new SuccessPayload(input.id());
            if (this.projectDeletionService.deleteProject(input, input.projectId()) instanceof Failure<Void> failure) {
                payload = new ErrorPayload(input.id(), failure.message());
            }
        }
        return payload;
    }
}
