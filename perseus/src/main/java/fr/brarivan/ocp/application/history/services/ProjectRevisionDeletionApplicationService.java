/*
 * Deletes a project revision that has a successor, then cleans up the history around it.
 * deleteRevision loads the content of the revision and of its next and previous revisions before
 * deleting anything, because the orphan check compares against those neighbours. It then removes
 * the revision through the domain deletion service, deletes the snapshots that neither neighbour
 * still includes, and adds the deleted revision's authors to the next revision. All of this runs
 * in one transaction. A missing revision or the latest revision is reported as a Failure result
 * rather than an exception.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.IProjectRevisionContentApplicationService;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionDeletionApplicationService;
import fr.brarivan.ocp.application.history.services.api.ISnapshotDeletionApplicationService;
import fr.brarivan.ocp.application.history.services.api.ProjectRevisionContent;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevisionAuthor;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link IProjectRevisionDeletionApplicationService}.
 */
@Service
public class ProjectRevisionDeletionApplicationService implements IProjectRevisionDeletionApplicationService {

    private final Logger logger = LoggerFactory.getLogger(ProjectRevisionDeletionApplicationService.class);

    private final IProjectRevisionSearchService projectRevisionSearchService;

    private final IProjectRevisionContentApplicationService projectRevisionContentApplicationService;

    /**
     * Removes only the revision itself; the snapshots it referenced are handled separately by
     * deleteOrphanedSnapshots.
     */
    private final IProjectRevisionDeletionService coreProjectRevisionDeletionService;

    private final ISnapshotDeletionApplicationService snapshotDeletionService;

    private final IProjectRevisionUpdateService projectRevisionUpdateService;

    private final IOCPMessageService messageService;

    public ProjectRevisionDeletionApplicationService(IProjectRevisionSearchService projectRevisionSearchService,
            IProjectRevisionContentApplicationService projectRevisionContentApplicationService, IProjectRevisionDeletionService coreProjectRevisionDeletionService,
            ISnapshotDeletionApplicationService snapshotDeletionService, IProjectRevisionUpdateService projectRevisionUpdateService, IOCPMessageService messageService) {

        this.projectRevisionSearchService = Objects.requireNonNull(projectRevisionSearchService);
        this.projectRevisionContentApplicationService = Objects.requireNonNull(projectRevisionContentApplicationService);
        this.coreProjectRevisionDeletionService = Objects.requireNonNull(coreProjectRevisionDeletionService);
        this.snapshotDeletionService = Objects.requireNonNull(snapshotDeletionService);
        this.projectRevisionUpdateService = Objects.requireNonNull(projectRevisionUpdateService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    public IResult<Void> deleteRevision(ICause cause, UUID projectRevisionId) {
        this.logger.debug("Deleting project revision {}", projectRevisionId);
        Optional<ProjectRevision> optionalRevision = this.projectRevisionSearchService.findById(projectRevisionId);
        IResult<Void> result;
        if (optionalRevision.isEmpty()) {
            // A missing revision yields a Failure carrying the not-found message, and no lookups
            // or deletions follow.
            result = new Failure<>(this.messageService.notFound());
        } else {
            ProjectRevision projectRevision = optionalRevision.get();

            // All three contents are read while the revision still exists, because the next and
            // previous revisions are found from its id.
            ProjectRevisionContent revisionToDeleteContent = this.projectRevisionContentApplicationService.findProjectRevisionContent(projectRevision);
            Optional<ProjectRevisionContent> optionalNextRevisionContent = this.projectRevisionSearchService.findNextRevision(projectRevision.getId())
                    .map(this.projectRevisionContentApplicationService::findProjectRevisionContent);
            Optional<ProjectRevisionContent> optionalPreviousRevisionContent = this.projectRevisionSearchService.findPreviousRevision(projectRevision.getId())
                    .map(this.projectRevisionContentApplicationService::findProjectRevisionContent);
            // A revision with no successor is the latest one and cannot be deleted. This early
            // return happens before any deletion, so nothing has been changed even though the
            // neighbour contents were already loaded.
            if (optionalNextRevisionContent.isEmpty()) {
                return new Failure<>(this.messageService.latestRevisionNotDeletable());
            }
            // The steps run in this order: remove the revision, then delete orphaned snapshots
            // using the contents captured above, then merge the authors into the next revision.
            this.coreProjectRevisionDeletionService.deleteProjectRevision(cause, projectRevision.getId());

            this.deleteOrphanedSnapshots(cause, revisionToDeleteContent, optionalNextRevisionContent, optionalPreviousRevisionContent);

            // The next revision is known to be present here because of the check above. Its
            // authors gain everyone who authored the deleted revision.
            this.mergeAuthors(cause, optionalNextRevisionContent.get().revision(), projectRevision.getRevisionAuthors());
            // The result type is Void, so success carries null.
            result = new Success<>(null);
        }
        return result;
    }

    private void deleteOrphanedSnapshots(ICause cause, ProjectRevisionContent revisionToDeleteContent, Optional<ProjectRevisionContent> optionalNextRevisionContent,
            Optional<ProjectRevisionContent> optionalPreviousRevisionContent) {
        // Holds at most two entries, the next revision and then the previous one. For the first
        // revision of a project only the next one is checked.
        List<ProjectRevisionContent> enclosingRevisionsContent = Stream.concat(optionalNextRevisionContent.stream(), optionalPreviousRevisionContent.stream()).toList();

        // Delete the snapshots only included in the project revision being deleted
        if (enclosingRevisionsContent.stream().noneMatch(revisionContent -> revisionContent.includesProjectMetadataSnapshot(revisionToDeleteContent.projectMetadataSnapshot()))
                && revisionToDeleteContent.projectMetadataSnapshot() != null) {
            // Reached only when the deleted revision has a project metadata snapshot and neither
            // neighbour includes it. A snapshot shared with either neighbour is left in place.
            this.logger.debug("Deleting orphaned project metadata snapshot {}", revisionToDeleteContent.projectMetadataSnapshot().getId());
            this.snapshotDeletionService.deleteProjectMetadataSnapshot(cause, revisionToDeleteContent.projectMetadataSnapshot());
        }

        // The semantic data snapshot is checked only when the deleted revision has one.
        if (revisionToDeleteContent.semanticDataSnapshot() != null) {
            if (enclosingRevisionsContent.stream().noneMatch(revisionContent -> revisionContent.includesSemanticDataSnapshot(revisionToDeleteContent.semanticDataSnapshot()))
                    && revisionToDeleteContent.semanticDataSnapshot() != null) {
                this.logger.debug("Deleting orphaned semantic data snapshot {}", revisionToDeleteContent.semanticDataSnapshot().getId());
                this.snapshotDeletionService.deleteSemanticDataSnapshot(cause, revisionToDeleteContent.semanticDataSnapshot());
            }
        }

        // Each representation metadata snapshot is judged on its own. For example, if the deleted
        // revision has three and two of them are also included in the previous revision, only the
        // third is deleted.
        for (RepresentationMetadataSnapshot representationMetadataSnapshot : revisionToDeleteContent.representationMetadataSnapshots()) {
            if (enclosingRevisionsContent.stream().noneMatch(revisionContent -> revisionContent.includesRepresentationMetadataSnapshot(representationMetadataSnapshot))) {
                this.logger.debug("Deleting orphaned representation metadata snapshot {}", representationMetadataSnapshot.getId());
                this.snapshotDeletionService.deleteRepresentationMetadataSnapshot(cause, representationMetadataSnapshot);
            }
        }
        // Representation content snapshots follow the same rule, independently of the metadata
        // snapshots.
        for (RepresentationContentSnapshot representationContentSnapshot : revisionToDeleteContent.representationContentSnapshots()) {
            if (enclosingRevisionsContent.stream().noneMatch(revisionContent -> revisionContent.includesRepresentationContentSnapshot(representationContentSnapshot))) {
                this.logger.debug("Deleting orphaned representation content snapshot {}", representationContentSnapshot.getId());
                this.snapshotDeletionService.deleteRepresentationContentSnapshot(cause, representationContentSnapshot);
            }
        }
    }

    /**
     * The LinkedHashSet keeps the next revision's authors first, then appends the new ones, and
     * the set's equality drops duplicates. An update is written only if the set grew. For example,
     * {A,B} merged with {B,C} gives {A,B,C}, size 3 > 2, so it is written; merging {B} leaves size
     * 2 and writes nothing.
     */
    private void mergeAuthors(ICause cause, ProjectRevision revision, Set<ProjectRevisionAuthor> newRevisionAuthors) {
        Set<ProjectRevisionAuthor> mergedAuthors = new LinkedHashSet<>();
        mergedAuthors.addAll(revision.getRevisionAuthors());
        mergedAuthors.addAll(newRevisionAuthors);
        if (mergedAuthors.size() > revision.getRevisionAuthors().size()) {
            this.projectRevisionUpdateService.updateRevisionAuthors(cause, revision, mergedAuthors);
        }
    }
}
