package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.IBaseline;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Service interface for searching for {@link IBaseline} domain objects.
 *
 */
public interface IBaselineSearchService {

    /**
     * Search for a baseline based on {@link IBaseline#getId()}.
     *
     * @param baselineId The unique ID of the searched baseline.
     * @return An {@link Optional} embedding the matching {@link IBaseline} if it could be found, or an empty one.
     */
    Optional<IBaseline> getBaseline(UUID baselineId);

    /**
     * Returns all baselines of the given history.
     *
     * @return The list of the baselines.
     */
    List<IBaseline> getAllBaselinesByHistoryId(UUID historyId);

    /**
     * Returns all baselines of the given branch.
     *
     * @return The list of the baselines.
     */
    List<IBaseline> getAllBaselinesByBranchId(UUID branchId);

}
