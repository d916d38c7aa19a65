package fr.brarivan.perseus.server.versioning.api;

import java.util.Objects;

/**
 * In the pattern, % matches any sequence. The escape character lets a literal % appear.
 */
public record SnapshotCommitFilterPattern(
        /**
         * The SQL LIKE pattern used to filter resource states, using the % as matchers. It must
         * not be null.
         */
        String resourcePattern,

        /**
         * The escape character used in {@code resourcePattern}.
         */
        char escape) {

    /**
     * A null pattern is rejected. Any char is accepted as the escape.
     */
    public SnapshotCommitFilterPattern(String resourcePattern, char escape) {
        this.resourcePattern = Objects.requireNonNull(resourcePattern);
        this.escape = escape;
    }

}
