/*
 * Resolves the jamaTypeMappings field of the OAuthFriend GraphQL type by returning the mappings
 * the search service finds for the parent friend's root services URI. Unlike the available types
 * fetcher it builds no payload, so any exception from the search leaves this method and is left to
 * the GraphQL layer.
 */
package fr.brarivan.perseus.server.jama.app.controllers;

import fr.brarivan.perseus.server.jama.domain.api.IJamaTypeMappingSearchService;
import fr.brarivan.perseus.server.jama.dto.JamaTypeMappingDTO;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Collection;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Fetches type mappings for the given friend server.
 */
@QueryDataFetcher(type = "OAuthFriend", field = "jamaTypeMappings")
public class JamaTypeMappingsDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<JamaTypeMappingDTO>> {

	private final IJamaTypeMappingSearchService jamaTypeMappingSearchService;

	public JamaTypeMappingsDataFetcher(IJamaTypeMappingSearchService jamaTypeMappingSearchService) {
		this.jamaTypeMappingSearchService = Objects.requireNonNull(jamaTypeMappingSearchService);
	}

	@Override
	public Collection<JamaTypeMappingDTO> get(DataFetchingEnvironment env) throws Exception {
		OAuthFriendDTO friend = env.getSource();

		// Mappings are looked up by the friend's root services URI here, not by its key as in the
		// available types lookup.
		return this.jamaTypeMappingSearchService.getJamaTypeMappings(friend.getRootServicesURI());
	}

}
