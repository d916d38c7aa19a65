/*
 * Finds the API key a user account holds for a friend server. The key is matched by the account id
 * and the network authority of the friend's root-services URI, not by the friend itself.
 */
package fr.brarivan.perseus.server.jama.domain.services;

import fr.brarivan.perseus.server.jama.domain.api.IUserFriendApiKeySearchService;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.UserFriendApiKey;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.repositories.IUserFriendApiKeyRepository;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Default implementation of the {@link IUserFriendApiKeySearchService}. */
@Service
public class UserFriendApiKeySearchService implements IUserFriendApiKeySearchService {
	private final IUserFriendApiKeyRepository userFriendApiKeyRepository;

	public UserFriendApiKeySearchService(IUserFriendApiKeyRepository userFriendApiKeyRepository) {
		this.userFriendApiKeyRepository = Objects.requireNonNull(userFriendApiKeyRepository);
	}

	@Override
	public Optional<UserFriendApiKey> findUserFriendApiKey(UUID accountId, IOAuthFriend friend) {
		// URI.create throws IllegalArgumentException if the stored root-services URI is malformed.
		var friendURI = URI.create(friend.getRootServicesURI());
		var host = friendURI.getAuthority();
		return userFriendApiKeyRepository.findByAccountIdAndHost(accountId, host);
	}
}
