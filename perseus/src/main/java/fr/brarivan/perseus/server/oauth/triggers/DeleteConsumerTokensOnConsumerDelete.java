/*
 * Reacts to a consumer being deleted by revoking every consumer token stored for that consumer.
 * The deleted consumer's id is used as the consumer key to query the token repository, and each
 * token found is revoked through the token store by its id, with the deletion event passed as the
 * cause.
 */
package fr.brarivan.perseus.server.oauth.triggers;

import fr.brarivan.perseus.server.oauth.api.IOAuthConsumerTokenStore;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthConsumerToken;
import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthConsumerDeletedEvent;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthConsumerTokenRepository;

import java.util.List;
import java.util.Objects;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Listen to {@link OAuthConsumerDeletedEvent} and revoke all consumer tokens for this consumer.
 * 
 */
@Component
public class DeleteConsumerTokensOnConsumerDelete {

	private final IOAuthConsumerTokenStore consumerTokenStore;

	private final IOAuthConsumerTokenRepository consumerTokenRepository;

	public DeleteConsumerTokensOnConsumerDelete(IOAuthConsumerTokenStore consumerTokenStore,
			IOAuthConsumerTokenRepository consumerTokenRepository) {
		// Null collaborators fail here with NullPointerException at construction rather than later
		// when an event arrives.
		this.consumerTokenStore = Objects.requireNonNull(consumerTokenStore);
		this.consumerTokenRepository = Objects.requireNonNull(consumerTokenRepository);
	}

	@EventListener(OAuthConsumerDeletedEvent.class)
	public void deleteDanglingOAuthConsumers(OAuthConsumerDeletedEvent event) {

		final String consumerId = event.consumer().getId();

		// An empty list leaves nothing to revoke, so the listener then does nothing.
		List<OAuthConsumerToken> danglingTokens = consumerTokenRepository.findAllByConsumerKey(consumerId);
		for (OAuthConsumerToken danglingToken : danglingTokens) {
			consumerTokenStore.revokeConsumerToken(danglingToken.getId(), event);
		}
	}

}
