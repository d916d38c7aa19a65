/*
 * Deletes one project revision inside a transaction, then tidies up what depended on it. It looks
 * the revision up and loads its content along with the content of its next and previous revisions.
 * The latest revision, the one with no successor, is refused. After the core deletion, snapshots
 * of the removed revision that neither neighbour includes are deleted, and the removed revision's
 * authors are added to the next revision. The outcome is a Success with no data or a Failure
 * carrying a message.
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
 * Specific {@link IProjectRevisionDeletionApplicationService} implementation, where a revision deletion may
 * involve some snapshot deletion.
 *
 */
@Service
public class ProjectRevisionDeletionApplicationService implements IProjectRevisionDeletionApplicationService {

    private final Logger logger = LoggerFactory.getLogger(ProjectRevisionDeletionApplicationService.class);

    private final IProjectRevisionSearchService projectRevisionSearchService;

    private final IProjectRevisionContentApplicationService projectRevisionContentApplicationService;

    /**
     * Removes the revision itself, while the snapshots it referenced are handled separately
     * through snapshotDeletionService.
     */
    private final IProjectRevisionDeletionService coreProjectRevisionDeletionService;

    private final ISnapshotDeletionApplicationService snapshotDeletionService;

    private final IProjectRevisionUpdateService projectRevisionUpdateService;

    /**
     * Supplies the failure messages for an unknown revision and for an attempt to delete the
     * latest revision.
     */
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

        IResult<Void> result;
        // An unknown id gives a not-found Failure and deletes nothing.
        Optional<ProjectRevision> optionalRevision = this.projectRevisionSearchService.findById(projectRevisionId);
        if (optionalRevision.isEmpty()) {
            result = new Failure<>(this.messageService.notFound());
        } else {
            ProjectRevision projectRevision = optionalRevision.get();
            // The contents of the revision and of both neighbours are loaded before the core
            // deletion, and the orphan check after the deletion uses only these loaded values.
            ProjectRevisionContent revisionToDeleteContent = this.projectRevisionContentApplicationService.findProjectRevisionContent(projectRevision);
            Optional<ProjectRevisionContent> optionalNextRevisionContent = this.projectRevisionSearchService.findNextRevision(projectRevision.getId())
                    .map(this.projectRevisionContentApplicationService::findProjectRevisionContent);
            Optional<ProjectRevisionContent> optionalPreviousRevisionContent = this.projectRevisionSearchService.findPreviousRevision(projectRevision.getId())
                    .map(this.projectRevisionContentApplicationService::findProjectRevisionContent);

            // A revision with no next revision is the latest one and is refused, which also
            // guarantees that the get() on the next content below cannot fail. A missing previous
            // revision is allowed and leaves a single neighbour.
            if (optionalNextRevisionContent.isEmpty()) {
                result = new Failure<>(this.messageService.latestRevisionNotDeletable());
            } else {
                this.coreProjectRevisionDeletionService.deleteProjectRevision(cause, projectRevision.getId());

                // Snapshot cleanup runs only after the core deletion has succeeded without
                // throwing.
                this.deleteOrphanedSnapshots(cause, revisionToDeleteContent, optionalNextRevisionContent, optionalPreviousRevisionContent);

                // The next revision inherits the removed revision's authors, so they stay credited
                // on a revision that still exists.
                this.mergeAuthors(cause, optionalNextRevisionContent.get().revision(), projectRevision.getRevisionAuthors());

                result = new Success<>(null);
            }
        }
        return result;
    }

    /**
     * Checks every snapshot of the deleted revision against at most two neighbours and deletes it
     * only when no neighbour includes it. For the oldest revision only the next revision is
     * checked. For example, if the deleted revision and the next one share a semantic data
     * snapshot, that snapshot is kept, while a representation content snapshot found in neither
     * neighbour is deleted.
     */
    private void deleteOrphanedSnapshots(ICause cause, ProjectRevisionContent revisionToDeleteContent, Optional<ProjectRevisionContent> optionalNextRevisionContent,
            Optional<ProjectRevisionContent> optionalPreviousRevisionContent) {
        // We consider the two "neighbouring" revisions (i.e. the next and the previous) and check if they include
        // the snapshots of the deleted revision. If not, those snapshots are orphaned and are removed too.

        List<ProjectRevisionContent> enclosingRevisionsContent = Stream.concat(optionalNextRevisionContent.stream(), optionalPreviousRevisionContent.stream()).toList();

        // Unlike the semantic data snapshot below, the project metadata snapshot is read without a
        // null check.
        if (enclosingRevisionsContent.stream()
                .noneMatch(revisionContent -> revisionContent.includesProjectMetadataSnapshot(revisionToDeleteContent.projectMetadataSnapshot()))) {
            this.logger.debug("Deleting orphaned project metadata snapshot {}", revisionToDeleteContent.projectMetadataSnapshot().getId());
            this.snapshotDeletionService.deleteProjectMetadataSnapshot(cause, revisionToDeleteContent.projectMetadataSnapshot());
        }
        // A revision may have no semantic data snapshot, in which case there is nothing to delete
        // and the neighbour check is skipped.
        if (revisionToDeleteContent.semanticDataSnapshot() != null
                && enclosingRevisionsContent.stream().noneMatch(revisionContent -> revisionContent.includesSemanticDataSnapshot(revisionToDeleteContent.semanticDataSnapshot()))) {
            this.logger.debug("Deleting orphaned semantic data snapshot {}", revisionToDeleteContent.semanticDataSnapshot().getId());
            this.snapshotDeletionService.deleteSemanticDataSnapshot(cause, revisionToDeleteContent.semanticDataSnapshot());
        }
        // Representation snapshots are judged one by one, so a revision can lose some of them
        // while keeping others that a neighbour still shares.
        for (RepresentationMetadataSnapshot representationMetadataSnapshot : revisionToDeleteContent.representationMetadataSnapshots()) {
            if (enclosingRevisionsContent.stream().noneMatch(revisionContent -> revisionContent.includesRepresentationMetadataSnapshot(representationMetadataSnapshot))) {
                this.logger.debug("Deleting orphaned representation metadata snapshot {}", representationMetadataSnapshot.getId());
                this.snapshotDeletionService.deleteRepresentationMetadataSnapshot(cause, representationMetadataSnapshot);
            }
        }
        // Content snapshots are judged separately from metadata snapshots, so one can be deleted
        // while the other is kept.
        for (RepresentationContentSnapshot representationContentSnapshot : revisionToDeleteContent.representationContentSnapshots()) {
            if (enclosingRevisionsContent.stream().noneMatch(revisionContent -> revisionContent.includesRepresentationContentSnapshot(representationContentSnapshot))) {
                this.logger.debug("Deleting orphaned representation content snapshot {}", representationContentSnapshot.getId());
                this.snapshotDeletionService.deleteRepresentationContentSnapshot(cause, representationContentSnapshot);
            }
        }
    }

    /**
     * Adds the removed revision's authors to the given revision's authors, keeping the existing
     * authors first in insertion order.
     */
    private void mergeAuthors(ICause cause, ProjectRevision revision, Set<ProjectRevisionAuthor> newRevisionAuthors) {
        Set<ProjectRevisionAuthor> mergedAuthors = new LinkedHashSet<>();
        mergedAuthors.addAll(revision.getRevisionAuthors());
        mergedAuthors.addAll(newRevisionAuthors);
        // The merged set starts as a copy of the current authors, so a larger size means at least
        // one new author. For example, current authors {A, B} plus removed authors {B, C} give {A,
        // B, C}, and since 3 > 2 an update is written. Removed authors {B} would give size 2, so
        // nothing is written.
        if (mergedAuthors.size() > revision.getRevisionAuthors().size()) {
            // If applying the merged set of authors would lead to a modification, just update the object.
            this.projectRevisionUpdateService.updateRevisionAuthors(cause, revision, mergedAuthors);
        }
    }

}
