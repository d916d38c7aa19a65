/*
 * Restores a whole project, inside one transaction, to the state recorded when a given revision
 * was created. The editing context id is parsed as a semantic data id, and that id leads to the
 * owning project. Project metadata, semantic data and representations are then restored in that
 * order, each to the revision's creation instant. The returned change descriptions hold the
 * representation changes first, then a single semantic change if the semantic restore succeeded.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.IProjectMetadataRestoreApplicationService;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionRestoreApplicationService;
import fr.brarivan.ocp.application.history.services.api.IRepresentationRestoreApplicationService;
import fr.brarivan.ocp.application.history.services.api.ISemanticDataRestoreApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.web.application.UUIDParser;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Restore an {@link ProjectRevision} at a given Instant.
 *
 */
@Service
public class ProjectRevisionRestoreApplicationService implements IProjectRevisionRestoreApplicationService {

    private final IProjectMetadataRestoreApplicationService projectMetadataSnapshotRestoreService;
    private final ISemanticDataRestoreApplicationService semanticDataRestoreService;
    private final IRepresentationRestoreApplicationService representationRestoreService;
    private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

    public ProjectRevisionRestoreApplicationService(IProjectMetadataRestoreApplicationService projectMetadataSnapshotRestoreService,
            ISemanticDataRestoreApplicationService semanticDataRestoreService,
            IRepresentationRestoreApplicationService representationDataRestoreService,
            IProjectSemanticDataSearchService projectSemanticDataSearchService) {
        this.projectMetadataSnapshotRestoreService = Objects.requireNonNull(projectMetadataSnapshotRestoreService);
        this.semanticDataRestoreService = Objects.requireNonNull(semanticDataRestoreService);
        this.representationRestoreService = Objects.requireNonNull(representationDataRestoreService);
        this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
    }

    @Override
    @Transactional
    public List<ChangeDescription> restoreProjectRevision(IEditingContext editingContext, ProjectRevision projectRevision, IInput input) {
        // The revision's creation instant is the one point in time that all three restore steps
        // below target.
        Instant timestamp = projectRevision.getCreatedOn();
        var changes = new ArrayList<ChangeDescription>();

        // If the editing context id is not a UUID, or no project semantic data matches it, nothing
        // is restored and an empty list is returned.
        Optional<UUID> optionalSemanticDataId = new UUIDParser().parse(editingContext.getId());
        if (optionalSemanticDataId.isPresent()) {
            UUID semanticDataId = optionalSemanticDataId.get();
            Optional<ProjectSemanticData> optionalProjectSemanticData = this.projectSemanticDataSearchService.findBySemanticDataId(AggregateReference.to(semanticDataId));
            if (optionalProjectSemanticData.isPresent()) {
                String projectId = optionalProjectSemanticData.get().getProject().getId();
                // The metadata restore returns no result that is checked, so it never adds a
                // change description.
                this.projectMetadataSnapshotRestoreService.restoreAt(input, projectId, timestamp);
                IResult<Void> semanticRestoreResult = this.semanticDataRestoreService.restoreAt(editingContext, timestamp);
                // Representations are restored by project id rather than by editing context, and
                // their result carries the change descriptions to pass on.
                IResult<List<ChangeDescription>> representationRestoreResult = this.representationRestoreService.restoreAt(projectId, input, timestamp);

                // A representation restore that is not a Success adds nothing, but it does not
                // stop the semantic change from being reported.
                if (representationRestoreResult instanceof Success<List<ChangeDescription>> success) {
                    changes.addAll(success.data());
                }
                // One SEMANTIC_CHANGE keyed by the project id is added whenever the semantic
                // restore succeeded, whatever the representation step returned.
                if (semanticRestoreResult instanceof Success) {
                    changes.add(new ChangeDescription("SEMANTIC_CHANGE", projectId, input));
                }
            }
        }
        return changes;
    }

}
