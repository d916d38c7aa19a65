/*
 * Contract for searching an editing context with a PerseusSearchInput, taking start and limit
 * arguments and returning a PerseusSearchResult.
 */
package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.services.api.search.PerseusSearchInput;
import fr.brarivan.perseus.server.services.api.search.groups.PerseusSearchResult;

public interface IPerseusSearchService {

	PerseusSearchResult search(String editingContextId, PerseusSearchInput input, int start, int limit);

}
