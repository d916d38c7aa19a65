/*
 * Turns each project revision created, deleted or updated event into an emit on the revision
 * subscriptions, keyed by the id of the project that owns the revision, so open revision streams
 * for that project get a signal.
 */
package fr.brarivan.ocp.application.history;

import fr.brarivan.ocp.application.history.services.api.IProjectRevisionSubscriptions;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.ProjectRevisionCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.ProjectRevisionDeletedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.ProjectRevisionUpdatedEvent;

import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.event.TransactionalEventListener;

@Service
public class ProjectRevisionSubscriptionListener {

    private final IProjectRevisionSubscriptions projectRevisionSubscriptions;

    public ProjectRevisionSubscriptionListener(IProjectRevisionSubscriptions projectRevisionSubscriptions) {
        this.projectRevisionSubscriptions = Objects.requireNonNull(projectRevisionSubscriptions);
    }

    /**
     * With no phase given, the listener runs only after the publishing transaction commits, so a
     * rolled-back revision change emits nothing. The three handlers differ only in event type, and
     * each emits the owning project's id.
     */
    @TransactionalEventListener
    public void onProjectRevisionCreated(ProjectRevisionCreatedEvent event) {
        this.projectRevisionSubscriptions.emit(event.projectRevision().getProject().getId());
    }

    @TransactionalEventListener
    public void onProjectRevisionDeleted(ProjectRevisionDeletedEvent event) {
        this.projectRevisionSubscriptions.emit(event.projectRevision().getProject().getId());
    }

    @TransactionalEventListener
    public void onProjectRevisionUpdated(ProjectRevisionUpdatedEvent event) {
        this.projectRevisionSubscriptions.emit(event.projectRevision().getProject().getId());
    }
}
