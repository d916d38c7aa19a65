/*
 * Finds a model history either by model id or by branch id, each lookup returning an Optional.
 */
package fr.brarivan.perseus.server.services.api.model.versioning;

import fr.brarivan.perseus.server.IModelHistory;

import java.util.Optional;
import java.util.UUID;

public interface IModelHistorySearchService {

	Optional<IModelHistory> findModelHistoryByModelId(long modelId);

	Optional<IModelHistory> findModelHistoryByBranchId(UUID branchID);

}
