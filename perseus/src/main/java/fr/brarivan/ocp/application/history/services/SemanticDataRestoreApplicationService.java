/*
 * Replaces the in-memory semantic model of an editing context with the documents from a snapshot.
 * restoreAt goes from the editing context id to its project semantic data, then to the owning
 * project id, then to the snapshot taken at the timestamp. A missing link at any step yields
 * notFound. restore accepts only the Sirius Web EditingContext, clears its resource set and
 * reloads one resource per snapshotted document.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.ISemanticDataRestoreApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.ISemanticDataSnapshotSearchService;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.web.application.editingcontext.EditingContext;
import org.eclipse.sirius.web.application.editingcontext.services.api.IResourceLoader;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SemanticDataRestoreApplicationService implements ISemanticDataRestoreApplicationService {

    private final IResourceLoader resourceLoader;

    private final ISemanticDataSnapshotSearchService semanticDataSnapshotSearchService;

    private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

    private final IMessageService messageService;

    public SemanticDataRestoreApplicationService(IResourceLoader resourceLoader, ISemanticDataSnapshotSearchService semanticDataSnapshotSearchService,
                                                 IProjectSemanticDataSearchService projectSemanticDataSearchService, IMessageService messageService) {
        this.resourceLoader = Objects.requireNonNull(resourceLoader);
        this.semanticDataSnapshotSearchService = Objects.requireNonNull(semanticDataSnapshotSearchService);
        this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Transactional
    @Override
    public IResult<Void> restoreAt(IEditingContext editingContext, Instant timestamp) {

        String editingContenxtId = editingContext.getId();

        // The editing context id must be a UUID string: UUID.fromString throws
        // IllegalArgumentException otherwise, so a malformed id escapes as an exception instead of
        // becoming a Failure.
        Optional<ProjectSemanticData> optionalProjectSemanticData = this.projectSemanticDataSearchService.findBySemanticDataId(AggregateReference.to(UUID.fromString(editingContenxtId)));

        // Each map step passes an empty Optional through, so a missing project semantic data entry
        // or a missing project reference both end up in the notFound branch.
        Optional<String> optionalProjectId = optionalProjectSemanticData
                .map(ProjectSemanticData::getProject)
                .map(AggregateReference::getId);

        Optional<SemanticDataSnapshot> optionalSnapshot = optionalProjectId
                .flatMap(projectId -> this.semanticDataSnapshotSearchService.findByProjectIdAndTimestamp(projectId, timestamp));

        if (optionalSnapshot.isPresent()) {
            return this.restore(editingContext, optionalSnapshot.get());
        }
        return new Failure<>(this.messageService.notFound());
    }

    @Transactional
    @Override
    public IResult<Void> restore(IEditingContext editingContext, SemanticDataSnapshot semantidDataSnapshot) {
        // Only the Sirius Web EditingContext exposes the domain and resource set that
        // replaceSemanticData needs; any other implementation gets an unexpectedError Failure and
        // is left untouched.
        if (editingContext instanceof EditingContext siriusWebEditingContext) {
            this.replaceSemanticData(siriusWebEditingContext, semantidDataSnapshot);
            // The result type is Void, so success carries null as its payload.
            return new Success<>(null);
        }
        return new Failure<>(this.messageService.unexpectedError());
    }

    private void replaceSemanticData(EditingContext editingContext, SemanticDataSnapshot semanticDataSnapshot) {
        ResourceSet resourceSet = editingContext.getDomain().getResourceSet();
        // Clearing before loading drops every document that is absent from the snapshot; if this
        // were done after the loop, the freshly loaded resources would be removed as well.
        resourceSet.getResources().clear();

        for (var documentSnapshot: semanticDataSnapshot.getDocumentSnapshots()) {
            // Each document becomes a resource keyed by its document id string and keeps its name,
            // content and read-only flag; the literal true is passed for every document alike.
            this.resourceLoader.toResource(resourceSet, documentSnapshot.getDocumentId().toString(), documentSnapshot.getDocumentName(),
                    documentSnapshot.getDocumentContent(), true, documentSnapshot.isDocumentReadOnly());
        }
    }
}
