/*
 * Spring application event that carries the id of a deleted baseline. Its timestamp is taken from
 * the Clock passed to the constructor.
 */
package fr.brarivan.perseus.server.versioning.events;

import java.time.Clock;
import java.util.UUID;

import org.springframework.context.ApplicationEvent;

public class BaselineDeleted extends ApplicationEvent {

    private static final long serialVersionUID = 2606202802613090202L;

    private final UUID baselineId;

    public BaselineDeleted(UUID baselineId, Object source, Clock clock) {
        super(source, clock);
        this.baselineId = baselineId;
    }

    public UUID getBaselineId() {
        return this.baselineId;
    }

}
