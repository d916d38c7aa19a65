/*
 * Turns every snapshot event, whatever kind of snapshot it reports, into a project revision that
 * the creation service either creates or amends. The listener first checks that the snapshot's
 * project exists, then records the revision under the name of the user authenticated on the
 * current thread. Missing projects and service failures are only logged, so nothing propagates
 * back to the code that published the event.
 */
package fr.brarivan.ocp.application.history.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.ISnapshotCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;

import org.eclipse.sirius.web.application.project.services.api.IProjectApplicationService;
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
 * Intercepts snapshot events to run project incrementing logic.
 *
 */
@Service
public class ProjectRevisionRecorder {
    private final Logger logger = LoggerFactory.getLogger(ProjectRevisionRecorder.class);

    private final IProjectApplicationService projectApplicationService;

    private final IProjectRevisionCreationService projectRevisionCreationService;

    private final IOCPMessageService messageService;

    public ProjectRevisionRecorder(IProjectApplicationService projectApplicationService,
            IProjectRevisionCreationService projectRevisionCreationService, IOCPMessageService messageService) {
        this.projectApplicationService = Objects.requireNonNull(projectApplicationService);
        this.projectRevisionCreationService = Objects.requireNonNull(projectRevisionCreationService);
        this.messageService = Objects.requireNonNull(messageService);

    }

    /**
     * Fires after the snapshot's transaction commits; REQUIRES_NEW lets the revision write commit
     * separately.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onSnapshotCreated(ISnapshotCreatedEvent event) {
        // Only create or amend a revision when the snapshot's project exists
        if (projectApplicationService.findById(event.projectId()).isPresent()) {
            // The author comes from the thread-bound security context, so this handler must run on
            // a thread that holds an authentication.
            String authorName = SecurityContextHolder.getContext().getAuthentication().getName();
            // The service decides from the event, its timestamp and the project id whether to
            // create a new revision or amend an existing one.
            IResult<ProjectRevision> result = projectRevisionCreationService
                    .createOrAmendProjectRevision(event, event.createdOn(), event.projectId(), authorName);
            if (result instanceof Failure<ProjectRevision> failure) {
                logger.error(failure.message());
            }
        } else {
            // No revision is written in this branch; only the message service's not-found text is
            // logged.
            logger.error(messageService.notFound());
        }

    }
}
