// Stand-in: the renaming of a project (Mutation.renameProject), written from this project's calls.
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
import org.eclipse.sirius.web.application.project.dto.RenameProjectInput;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectUpdateService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.api.IMessageService;

/**
 * Answers Mutation.renameProject: renames the project if the capability voters grant the signed-in user its "rename"
 * capability, else answers an error payload.
 */
@MutationDataFetcher(type = "Mutation", field = "renameProject")
public class MutationRenameProjectDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private final ICapabilityEvaluator capabilityEvaluator;

    private final IProjectUpdateService projectUpdateService;

    private final IMessageService messageService;

    public MutationRenameProjectDataFetcher(ICapabilityEvaluator capabilityEvaluator, IProjectUpdateService projectUpdateService, IMessageService messageService) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
        this.projectUpdateService = Objects.requireNonNull(projectUpdateService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) {
        Map<String, Object> argument = environment.getArgument("input");
        var input = new RenameProjectInput(UUID.fromString((String) argument.get("id")), (String) argument.get("projectId"), (String) argument.get("newName"));
        IPayload payload = new ErrorPayload(input.id(), this.messageService.unauthorized());
        if (this.capabilityEvaluator.hasCapability("Project", input.projectId(), "rename")) {
            payload = new SuccessPayload(input.id());
            if (this.projectUpdateService.renameProject(input, input.projectId(), input.newName()) instanceof Failure<Void> failure) {
                payload = new ErrorPayload(input.id(), failure.message());
            }
        }
        return payload;
    }
}
