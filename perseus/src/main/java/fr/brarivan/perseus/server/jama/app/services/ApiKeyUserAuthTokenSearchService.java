/*
 * Lists every API key stored for an account as a UserAuthToken of type OAUTH2_API_KEY, one token
 * per key returned by the repository lookup on the account id.
 */
package fr.brarivan.perseus.server.jama.app.services;

import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.UserFriendApiKey;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.repositories.IUserFriendApiKeyRepository;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthToken;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;
import fr.brarivan.perseus.server.usersettings.services.api.IUserAuthTokenSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class ApiKeyUserAuthTokenSearchService implements IUserAuthTokenSearchService {
	private final IUserFriendApiKeyRepository userFriendApiKeyRepository;

	public ApiKeyUserAuthTokenSearchService(IUserFriendApiKeyRepository userFriendApiKeyRepository) {
		this.userFriendApiKeyRepository = Objects.requireNonNull(userFriendApiKeyRepository);
	}

	public List<UserAuthToken> getUserAuthTokens(UUID accountId) {
		List<UserFriendApiKey> apiKeys = this.userFriendApiKeyRepository.findByAccountId(accountId);
		// Each token takes the key id as its id, the host in both the third and sixth constructor
		// arguments, the creation time's toString as text, and false as the fifth argument.
		return apiKeys.stream().map(key -> new UserAuthToken(key.getId().toString(), UserAuthTokenType.OAUTH2_API_KEY, key.getHost(), key.getCreatedOn().toString(), false, key.getHost())).toList();
	}

}
