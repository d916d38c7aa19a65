/*
 * Looks up the history of a model by project and model id, returning it if found.
 */
package fr.brarivan.perseus.server.services.api.model.versioning;

import fr.brarivan.perseus.server.versioning.IHistory;

import java.util.Optional;

public interface IHistoryOfModelSearchService {

	Optional<IHistory> findModelHistory(String projectId, long modelId);

}
