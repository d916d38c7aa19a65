/*
 * After a snapshot of any kind is committed, turns it into a project revision attributed to the
 * authenticated user. The creation service decides whether to create a new revision or amend an
 * existing one. The project is looked up first, so a snapshot whose project cannot be found only
 * produces an error log. Every failure is logged rather than thrown, inside a new transaction
 * opened for the listener.
 */
package fr.brarivan.ocp.application.history.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.ISnapshotCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Listen to all {@link ISnapshotCreatedEvent} and create new {@link ProjectRevision} from them.
 *
 */
@Service
public class ProjectRevisionRecorder {

    private final Logger logger = LoggerFactory.getLogger(ProjectRevisionRecorder.class);

    private final IProjectSearchService projectSearchService;

    private final IProjectRevisionCreationService projectRevisionCreationService;

    private final IOCPMessageService messageService;

    public ProjectRevisionRecorder(IProjectSearchService projectSearchService, IProjectRevisionCreationService projectRevisionCreationService, IOCPMessageService messageService) {
        this.projectSearchService = Objects.requireNonNull(projectSearchService);
        this.projectRevisionCreationService = Objects.requireNonNull(projectRevisionCreationService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * Listen to all snapshots of data entities and create or amend a {@link ProjectRevision} for the current user.
     * <p>
     * If the project of the snapshot cannot be found, an error is logged instead.
     * </p>
     *
     * @param snapshotCreatedEvent
     *            {@link ISnapshotCreatedEvent}
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onSnapshotCreated(ISnapshotCreatedEvent snapshotCreatedEvent) {
        // The lookup only checks that the project exists. The project found is not used
        // afterwards, because the revision is keyed by the id carried in the event.
        var project = this.projectSearchService.findById(snapshotCreatedEvent.projectId());
        if (project.isPresent()) {
            // The author is the name from the authentication in the security context of the thread
            // running this listener. The handler therefore depends on that context being populated
            // on that thread.
            var user = SecurityContextHolder.getContext().getAuthentication().getName();
            // The snapshot event is passed as the cause, together with its creation time. The
            // revision is therefore dated by the snapshot, not by the moment this listener runs.
            IResult<ProjectRevision> result = this.projectRevisionCreationService.createOrAmendProjectRevision(snapshotCreatedEvent, snapshotCreatedEvent.createdOn(),
                    snapshotCreatedEvent.projectId(), user);
            if (result instanceof Failure<ProjectRevision> failure) {
                this.logger.error(failure.message());
            }
        } else {
            // A snapshot of a project that cannot be found yields no revision, only the generic
            // not-found message.
            this.logger.error(this.messageService.notFound());
        }
    }

}
