/*
 * Resolves the updateProjectRevisionName mutation by locating the editing context that owns the
 * revision and dispatching the rename input to it. The editing context id comes from the
 * revision's project through its semantic data, whose id is converted to a string. If the
 * revision, or the semantic data for its project, cannot be found, a not-found ErrorPayload is
 * returned and nothing is dispatched.
 */
package fr.brarivan.ocp.application.history.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.history.dto.UpdateProjectRevisionNameInput;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionSearchService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;

@MutationDataFetcher(type = "Mutation", field = "updateProjectRevisionName")
public class MutationUpdateProjectRevisionNameDataFetcher implements IDataFetcherWithFieldCoordinates<CompletableFuture<IPayload>> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IEditingContextDispatcher editingContextDispatcher;

    private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

    private final IProjectRevisionSearchService projectRevisionSearchService;

    private final IMessageService messageService;

    public MutationUpdateProjectRevisionNameDataFetcher(ObjectMapper objectMapper, IEditingContextDispatcher editingContextDispatcher,
                                                        IProjectSemanticDataSearchService projectSemanticDataSearchService, IProjectRevisionSearchService projectRevisionSearchService, IMessageService messageService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.editingContextDispatcher = Objects.requireNonNull(editingContextDispatcher);
        this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
        this.projectRevisionSearchService = Objects.requireNonNull(projectRevisionSearchService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    public CompletableFuture<IPayload> get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        UpdateProjectRevisionNameInput input = this.objectMapper.convertValue(argument, UpdateProjectRevisionNameInput.class);

        Optional<String> optionalEditingContextId = this.findEditingContextId(input.projectRevisionId());
        if (optionalEditingContextId.isPresent()) {
            // Unlike the restore mutation, this dispatch is called directly rather than through an
            // exception wrapper, so an exception thrown by dispatchMutation itself propagates out
            // of get. The Mono it returns becomes the future.
            return this.editingContextDispatcher.dispatchMutation(optionalEditingContextId.get(), input)
                    .toFuture();
        } else {
            // With no editing context there is nothing to dispatch to, so the answer is an already
            // completed future holding an ErrorPayload with the input's id and the not-found
            // message.
            return Mono.<IPayload>just(new ErrorPayload(input.id(), this.messageService.notFound())).toFuture();
        }
    }

    /**
     * Uses the same lookup chain as the restore mutation: revision to project, then project to
     * semantic data through flatMap because that search itself returns an Optional, then the
     * semantic data reference's UUID rendered as a string.
     */
    private Optional<String> findEditingContextId(UUID projectRevisionId) {
        return this.projectRevisionSearchService.findById(projectRevisionId)
                .map(ProjectRevision::getProject)
                .flatMap(this.projectSemanticDataSearchService::findByProjectId)
                .map(ProjectSemanticData::getSemanticData)
                .map(AggregateReference::getId)
                .map(UUID::toString);
    }
}
