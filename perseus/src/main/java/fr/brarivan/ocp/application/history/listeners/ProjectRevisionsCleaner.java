/*
 * Prunes project revisions in two cases. After each new revision is committed, the project's other
 * revisions go to a finder that picks the obsolete ones, and these are deleted one by one. After a
 * project is deleted, all of its revisions are removed in a single call. The bean is registered
 * only when the OnRevisionCleanerEnabled condition matches, so otherwise neither kind of pruning
 * happens here. Each handler runs after the triggering transaction commits, in a new transaction
 * of its own.
 */
package fr.brarivan.ocp.application.history.listeners;

import fr.brarivan.ocp.application.history.services.api.IObsoleteProjectRevisionsFinderService;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionDeletionApplicationService;
import fr.brarivan.ocp.application.history.services.api.OnRevisionCleanerEnabled;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.ProjectRevisionCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionSearchService;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectDeletedEvent;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Delete all selected obsolete project revisions, and all project revisions of a deleted project.
 *
 */
@Service
@Conditional(OnRevisionCleanerEnabled.class)
public class ProjectRevisionsCleaner {

    private final Logger logger = LoggerFactory.getLogger(ProjectRevisionsCleaner.class);

    private final IProjectRevisionSearchService projectRevisionSearchService;

    /**
     * The finder decides which revisions are obsolete. This class only supplies the candidate
     * revisions and the reference time.
     */
    private final IObsoleteProjectRevisionsFinderService obsoleteProjectRevisionsFinderService;

    /**
     * Deletes the obsolete revisions one at a time when pruning after a new revision.
     */
    private final IProjectRevisionDeletionApplicationService projectRevisionDeletionApplicationService;

    /**
     * Deletes every revision of a project in a single call when the project is deleted.
     */
    private final IProjectRevisionDeletionService projectRevisionDeletionService;

    public ProjectRevisionsCleaner(IProjectRevisionSearchService projectRevisionSearchService, IObsoleteProjectRevisionsFinderService obsoleteProjectRevisionsFinderService,
            IProjectRevisionDeletionApplicationService projectRevisionDeletionApplicationService, IProjectRevisionDeletionService projectRevisionDeletionService) {
        this.projectRevisionSearchService = Objects.requireNonNull(projectRevisionSearchService);
        this.obsoleteProjectRevisionsFinderService = Objects.requireNonNull(obsoleteProjectRevisionsFinderService);
        this.projectRevisionDeletionApplicationService = Objects.requireNonNull(projectRevisionDeletionApplicationService);
        this.projectRevisionDeletionService = Objects.requireNonNull(projectRevisionDeletionService);
    }

    /**
     * When a new revision is created, delete all related obsolete project revisions.
     *
     * @param projectRevisionCreatedEvent
     *            the {@link ProjectRevisionCreatedEvent}
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectRevisionCreated(ProjectRevisionCreatedEvent projectRevisionCreatedEvent) {
        // The project comes from the reference held by the new revision, so only revisions of that
        // same project are considered.
        var projectId = projectRevisionCreatedEvent.projectRevision().getProject().getId();

        // All revisions of the project are loaded, then the new one is dropped. For example, with
        // five revisions including the new one, four reach the finder.
        List<ProjectRevision> allRevisions = this.projectRevisionSearchService.findAllProjectRevisions(projectId).stream()
                // The revision that has just been created is never a candidate for deletion
                .filter(projectRevision -> !projectRevision.getId().equals(projectRevisionCreatedEvent.projectRevision().getId())).toList();

        // The event's creation time is passed as the reference time, rather than the current time
        // when the listener runs.
        List<ProjectRevision> obsoleteRevisions = this.obsoleteProjectRevisionsFinderService.findObsoleteRevisions(allRevisions, projectRevisionCreatedEvent.createdOn());

        // Each revision to be deleted is logged as "id @ creation time". This list is built even
        // when debug logging is disabled.
        this.logger.debug("Deleting the following {} obsolete revisions: {}", obsoleteRevisions.size(),
                obsoleteRevisions.stream().map(rev -> String.format("%s @ %s", rev.getId(), rev.getCreatedOn())).toList());

        // Each obsolete revision is deleted in its own call, with the creation event as the cause.
        // An exception from one deletion stops the remaining deletions and rolls back this
        // transaction.
        obsoleteRevisions.forEach(rev -> this.projectRevisionDeletionApplicationService.deleteRevision(projectRevisionCreatedEvent, rev.getId()));
    }

    /**
     * When a project deletion is committed, removes all of the project's revisions in one call, in
     * a new transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectDeletedEvent(ProjectDeletedEvent event) {
        var projectId = event.project().getId();
        // The type arguments of the reference are inferred from the service's parameter type.
        IResult<Void> deleted = this.projectRevisionDeletionService.deleteProjectRevisionsByProjectId(event, AggregateReference.to(projectId));
        // A failure is only logged, at warning level, and the handler returns normally.
        if (deleted instanceof Failure<Void> failure) {
            this.logger.warn(failure.message());
        }

    }

}
