/*
 * Spring application event reporting a change to a history. It carries a non-null HistoryVO and a
 * flag that is true when the change was the creation of that history.
 */
package fr.brarivan.perseus.server.versioning.events;

import fr.brarivan.perseus.server.versioning.api.HistoryVO;

import java.time.Clock;
import java.util.Objects;

import org.springframework.context.ApplicationEvent;

public class HistoryUpdated extends ApplicationEvent {
    private static final long serialVersionUID = 8657868780158374603L;

    private final HistoryVO history;

    private final boolean creation;

    public HistoryUpdated(HistoryVO history, boolean isCreation, Object source, Clock clock) {
        // The event timestamp is taken from the supplied Clock, not from the system time.
        super(source, clock);
        this.history = Objects.requireNonNull(history);
        this.creation = isCreation;
    }

    public HistoryVO getHistory() {
        return this.history;
    }

    public boolean isCreation() {
        return this.creation;
    }
}
