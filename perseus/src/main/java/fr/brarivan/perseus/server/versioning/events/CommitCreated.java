/*
 * Spring application event that also implements IDomainEvent. It carries a non-null CommitVO plus
 * its own id, creation instant and cause, which may be null.
 */
package fr.brarivan.perseus.server.versioning.events;

import fr.brarivan.perseus.server.versioning.api.CommitVO;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;
import org.springframework.context.ApplicationEvent;

public class CommitCreated extends ApplicationEvent implements IDomainEvent {

    private static final long serialVersionUID = -4268444205136306388L;

    private final UUID id;

    private final Instant createdOn;

    private final CommitVO commit;

    private final ICause causedBy;

    public CommitCreated(CommitVO commit, Object source, Clock clock, ICause causedBy) {
        super(source, clock);
        // The clock is read again after super(), so createdOn comes from a second read and can
        // differ from getTimestamp() when the clock is ticking.
        this.createdOn = clock.instant();
        // Each event gets a fresh random id, so two events for the same commit still have
        // different ids.
        this.id = UUID.randomUUID();
        this.commit = Objects.requireNonNull(commit);
        this.causedBy = causedBy;
    }

    public CommitVO getCommit() {
        return commit;
    }

    @Override
    public UUID id() {
        return this.id;
    }

    @Override
    public Instant createdOn() {
        return this.createdOn;
    }

    @Override
    public ICause causedBy() {
        return this.causedBy;
    }

}
