/*
 * Declares a search within one editing context that returns one page of results, chosen by page
 * and size.
 */
package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.services.api.search.SearchInput;
import fr.brarivan.perseus.server.services.api.search.groups.PerseusSearchResult;

public interface ISearchService {
	public PerseusSearchResult search(String editingContextId, SearchInput searchInput, int page, int size);
}
