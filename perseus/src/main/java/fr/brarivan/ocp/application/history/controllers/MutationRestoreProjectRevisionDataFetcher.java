/*
 * Resolves the restoreProjectRevision mutation by finding the editing context that owns the
 * revision and dispatching the input to it. The revision id leads to its project, the project to
 * its semantic data, and that semantic data's id, as a string, serves as the editing context id.
 * When any step of that chain finds nothing, the mutation answers with a not-found ErrorPayload
 * and does not dispatch. The result is a CompletableFuture built from a Mono.
 */
package fr.brarivan.ocp.application.history.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.history.dto.RestoreProjectRevisionInput;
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
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;

@MutationDataFetcher(type = "Mutation", field = "restoreProjectRevision")
public class MutationRestoreProjectRevisionDataFetcher implements IDataFetcherWithFieldCoordinates<CompletableFuture<IPayload>> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IEditingContextDispatcher editingContextDispatcher;

    private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

    private final IProjectRevisionSearchService projectRevisionSearchService;

    private final IMessageService messageService;

    public MutationRestoreProjectRevisionDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IEditingContextDispatcher editingContextDispatcher,
                                                     IProjectSemanticDataSearchService projectSemanticDataSearchService, IProjectRevisionSearchService projectRevisionSearchService, IMessageService messageService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.editingContextDispatcher = Objects.requireNonNull(editingContextDispatcher);
        this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
        this.projectRevisionSearchService = Objects.requireNonNull(projectRevisionSearchService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    public CompletableFuture<IPayload> get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        RestoreProjectRevisionInput input = this.objectMapper.convertValue(argument, RestoreProjectRevisionInput.class);

        Optional<String> optionalEditingContextId = this.findEditingContextId(input.projectRevisionId());
        if (optionalEditingContextId.isPresent()) {
            // The dispatch is given to the exception wrapper as a supplier together with the
            // input, so the wrapper is what invokes dispatchMutation. The same input object is
            // what the editing context receives.
            return this.exceptionWrapper.wrapMono(() -> this.editingContextDispatcher.dispatchMutation(optionalEditingContextId.get(), input), input)
                    .toFuture();
        } else {
            // The error payload reuses the input's id and carries the message service's not-found
            // text, and the returned future is already complete.
            return Mono.<IPayload>just(new ErrorPayload(input.id(), this.messageService.notFound())).toFuture();
        }
    }

    /**
     * Each Optional step short-circuits. For example, an unknown revision id yields empty at
     * findById, and a project without semantic data yields empty at findByProjectId; both end in
     * the not-found branch of get.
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
