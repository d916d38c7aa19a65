/*
 * Reacts to a friend being deleted by forgetting every access token stored for that friend, but
 * only when the friend's type is OAUTH1. Tokens are found through the repository by the friend's
 * id used as friend key, and each is rebuilt as a token DTO and handed to the token service with
 * the deletion event as cause.
 */
package fr.brarivan.perseus.server.oauth.triggers;

import fr.brarivan.perseus.server.oauth.api.IOAuth1TokenService;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthAccessToken;
import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthFriendDeletedEvent;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthAccessTokenRepository;
import fr.brarivan.perseus.server.oauth.dto.OAuthToken;

import java.util.List;
import java.util.Objects;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Listen to {@link OAuthFriendDeletedEvent} and forget all access tokens linked to this friend.
 * Only OAuth 1 friends are handled.
 * 
 */
@Component
public class DeleteAccessTokensOnFriendDelete {

	private final IOAuth1TokenService accessTokenService;

	private final IOAuthAccessTokenRepository accessTokenRepository;

	public DeleteAccessTokensOnFriendDelete(IOAuth1TokenService accessTokenService,
			IOAuthAccessTokenRepository accessTokenRepository) {
		this.accessTokenService = Objects.requireNonNull(accessTokenService);
		this.accessTokenRepository = Objects.requireNonNull(accessTokenRepository);
	}

	@EventListener(OAuthFriendDeletedEvent.class)
	public void deleteDanglingOAuthConsumers(OAuthFriendDeletedEvent event) {

		// Friends of any other type return early; calling equals on the literal means a null type
		// also returns instead of throwing.
		if (!"OAUTH1".equals(event.friend().getType())) { // NO, SONAR. NOT A HARDCODED PASSWORD.
			return;
		}

		final String friendKey = event.friend().getId();

		List<OAuthAccessToken> danglingTokens = accessTokenRepository.findAllByFriendKey(friendKey);
		for (OAuthAccessToken danglingToken : danglingTokens) {
			OAuthToken dto = new OAuthToken(danglingToken.getId(), danglingToken.getToken(),
					danglingToken.getSecret(), true);
			// The deletion event serves as the cause of each forget operation, so that work is
			// tied back to the friend removal.
			accessTokenService.forgetOAuthToken(dto, friendKey, event);
		}
	}

}
