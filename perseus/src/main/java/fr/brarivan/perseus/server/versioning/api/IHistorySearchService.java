package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.IHistory;

import java.util.Optional;
import java.util.UUID;

public interface IHistorySearchService {

    Optional<? extends IHistory> findHistory(UUID historyId);

    /**
     * Looks up the history that owns the given branch.
     */
    Optional<? extends IHistory> findHistoryByBranchId(UUID branchId);
    /**
     * The history of the project; when the project has several, the one of the newest format.
     */
    Optional<? extends IHistory> findHistoryByProjectId(String projectId);

    Optional<? extends IHistory> findHistoryByBaselineId(UUID baselineId);

}
