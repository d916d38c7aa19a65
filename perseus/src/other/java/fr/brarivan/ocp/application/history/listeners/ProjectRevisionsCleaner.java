/*
 * Prunes a project's revision history each time a revision is created, and is registered as a bean
 * only when the OnRevisionCleanerEnabled condition matches. It loads every revision of the new
 * revision's project, drops the new one, asks the finder service which of the rest are obsolete at
 * the creation time, logs them and deletes each one through the deletion application service.
 */
package fr.brarivan.ocp.application.history.listeners;

import fr.brarivan.ocp.application.history.services.api.IObsoleteProjectRevisionsFinderService;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionDeletionApplicationService;
import fr.brarivan.ocp.application.history.services.api.OnRevisionCleanerEnabled;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.ProjectRevisionCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionSearchService;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Intercepts {@link ProjectRevisionCreatedEvent} to delete obsolete project
 * revisions.
 *
 */
@Service
@Conditional(OnRevisionCleanerEnabled.class)
public class ProjectRevisionsCleaner {
    private final Logger logger = LoggerFactory.getLogger(ProjectRevisionsCleaner.class);

    private final IProjectRevisionSearchService projectRevisionSearchService;
    private final IObsoleteProjectRevisionsFinderService obsoleteProjectRevisionsFinderService;
    private final IProjectRevisionDeletionApplicationService projectRevisionDeletionApplicationService;

    public ProjectRevisionsCleaner(IProjectRevisionSearchService projectRevisionSearchService,
            IObsoleteProjectRevisionsFinderService obsoleteProjectRevisionsFinderService,
            IProjectRevisionDeletionApplicationService projectRevisionDeletionApplicationService) {
        this.projectRevisionSearchService = Objects.requireNonNull(projectRevisionSearchService);
        this.obsoleteProjectRevisionsFinderService = Objects.requireNonNull(obsoleteProjectRevisionsFinderService);
        this.projectRevisionDeletionApplicationService = Objects
                .requireNonNull(projectRevisionDeletionApplicationService);
    }

    /**
     * Runs after the creating transaction commits; deletions happen in a new transaction, so a
     * failure here cannot roll back the revision that triggered it.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectRevisionCreated(ProjectRevisionCreatedEvent projectRevisionCreatedEvent) {
        String projectId = projectRevisionCreatedEvent.projectRevision().getProject().getId();
        // The new revision is filtered out by id so the finder can never select it; for example,
        // with revisions A, B and the new C, only A and B are candidates.
        List<ProjectRevision> candidateRevisions = this.projectRevisionSearchService
                .findAllProjectRevisions(projectId).stream()
                .filter(revision -> !revision.getId().equals(projectRevisionCreatedEvent.projectRevision().getId()))
                .toList();
        // Obsolescence is judged against the event's createdOn rather than the current time, so
        // the result depends on when the triggering revision was created.
        List<ProjectRevision> revisionsToDelete = this.obsoleteProjectRevisionsFinderService
                .findObsoleteRevisions(candidateRevisions, projectRevisionCreatedEvent.createdOn());
        logger.debug("Deleting the following {} obsolete revisions: {}", revisionsToDelete.size(),
                revisionsToDelete.stream().map(rev -> String.format("%s @ %s", rev.getId(), rev.getCreatedOn()))
                        .toList());

        // The creation event is passed as the cause of every deletion; an empty list deletes
        // nothing.
        revisionsToDelete.forEach(
                revision -> this.projectRevisionDeletionApplicationService
                        .deleteRevision(projectRevisionCreatedEvent, revision.getId()));

    }
}
