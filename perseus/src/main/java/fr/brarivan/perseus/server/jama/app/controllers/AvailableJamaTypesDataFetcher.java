/*
 * Resolves the availableJamaTypes field of the OAuthFriend GraphQL type by asking the type mapping
 * search service for the types known to the parent friend, looked up by its key. The outcome
 * always comes back as one IPayload: a success payload holding the type list, an ErrorPayload
 * carrying the IOException message, or an ApiKeyUserAuthorizationPayload when the search raises
 * AuthenticationRequired. That last payload tells the caller which server URL needs an API key.
 */
package fr.brarivan.perseus.server.jama.app.controllers;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.jama.app.graphql.ApiKeyUserAuthorizationPayload;
import fr.brarivan.perseus.server.jama.app.graphql.AvailableJamaTypesSuccessPayload;
import fr.brarivan.perseus.server.jama.domain.api.IJamaTypeMappingSearchService;
import fr.brarivan.perseus.server.jama.domain.auth.ApiKeyAuthenticationChallenge;
import fr.brarivan.perseus.server.jama.dto.JamaTypeDTO;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;

import graphql.schema.DataFetchingEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Fetches available types for the given friend server.
 */
@QueryDataFetcher(type = "OAuthFriend", field = "availableJamaTypes")
public class AvailableJamaTypesDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private final IJamaTypeMappingSearchService jamaTypeMappingSearchService;

	public AvailableJamaTypesDataFetcher(IJamaTypeMappingSearchService jamaTypeMappingSearchService) {
		this.jamaTypeMappingSearchService = Objects.requireNonNull(jamaTypeMappingSearchService);
	}

	@Override
	public IPayload get(DataFetchingEnvironment env) {
		// The parent OAuthFriend resolved earlier in the query is the source; its key selects the
		// friend server to search.
		OAuthFriendDTO friend = env.getSource();

		try {
			List<JamaTypeDTO> availableJamaTypes = this.jamaTypeMappingSearchService.getAvailableJamaTypes(friend.getKey());
			// Each payload gets a fresh random UUID as its id, since no input id is read by this
			// query field.
			return new AvailableJamaTypesSuccessPayload(UUID.randomUUID(), availableJamaTypes); 
		} catch (IOException e) {
			return new ErrorPayload(UUID.randomUUID(), e.getMessage());
		} catch (AuthenticationRequired e) {
			// The challenge is taken as the API key kind; its server URL and the friend from the
			// exception are returned so the caller can supply a key, for instance through the
			// registerFriendApiKey mutation.
			final ApiKeyAuthenticationChallenge challenge = (ApiKeyAuthenticationChallenge) e.getChallenge();
			return new ApiKeyUserAuthorizationPayload(UUID.randomUUID(), challenge.serverUrl(), e.getFriend());
		}
	}

}
