/*
 * A window that starts at an instant and lasts for a duration, flagged as current or, by default,
 * not.
 */
package fr.brarivan.ocp.application.history.services.api;

import java.time.Duration;
import java.time.Instant;

public record TimeRange(Instant fromInstant, Duration forDuration, boolean isCurrentRange) {

    public TimeRange(Instant fromInstant, Duration forDuration) {
        this(fromInstant, forDuration, false);
    }

    public boolean includes(Instant instant) {
        Instant toInstant = this.fromInstant().plus(this.forDuration);
        // The start is excluded and the end included: for a window from 10:00 lasting 1h, 10:00
        // falls outside and 11:00 inside. With a zero duration, only the start instant itself
        // matches.
        return instant.isAfter(this.fromInstant) && instant.isBefore(toInstant) || instant.equals(this.fromInstant.plus(this.forDuration));
    }
}
