/*
 * Immutable pair of a history id and the id of its project. The constructor rejects null for
 * either value, so neither getter ever returns null.
 */
package fr.brarivan.perseus.server.versioning.api;

import java.util.Objects;
import java.util.UUID;

/**
 * Data object representing the service layer-facing API of an {@link IHistory}.
 */
public final class HistoryVO {
    private final UUID historyId;
    private final String projectId;

    public HistoryVO(UUID historyId, String projectId) {
        this.historyId = Objects.requireNonNull(historyId);
        this.projectId = Objects.requireNonNull(projectId);
    }

    public UUID getHistoryId() {
        return historyId;
    }

    public String getProjectId() {
        return projectId;
    }
}
