/*
 * Looks up a project id from a model id; the result may be empty.
 */
package fr.brarivan.perseus.server.common.services.api;

import java.util.Optional;

public interface IProjectInfoRetrieverService {

	Optional<String> getProjectIdFromModelId(int modelId);

}
