package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.services.api.search.SearchInput;
import fr.brarivan.perseus.server.services.api.search.groups.SearchResult;

public interface ISearchService {
	/**
	 * Results are paged by the page and size arguments.
	 */
	public SearchResult search(String editingContextId, SearchInput searchInput, int page, int size);
}
