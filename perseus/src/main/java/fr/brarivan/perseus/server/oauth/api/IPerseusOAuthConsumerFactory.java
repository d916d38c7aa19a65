package fr.brarivan.perseus.server.oauth.api;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;

import net.oauth.OAuthServiceProvider;

/**
 * Entity responsible for creating {@link PerseusOAuthConsumer Perseus consumers}
 * 
 *
 */
public interface IPerseusOAuthConsumerFactory {

    /**
     * Creates a Perseus consumer for the given OAuth1 Friend
     * 
     * @param friend an {@link OAuthFriend OAuth1 Friend}
     * @return a Perseus consumer to call the Friend
     */
    PerseusOAuthConsumer createConsumerForFriend(OAuthFriend friend);

    /**
     * Creates a Perseus consumer designated by its key, to grant access permissions by userId (the account identifier), with
     * consumer secret and optionally the details of the OAuth1 service provider (network,...)
     * 
     * @param userId the account identifier
     * @param key the identifier of the consumer
     * @param secret the shared secret between the consumer and provider that the consumer will be storing
     * @param serviceProvider the description of this consumer's OAuth1 provider
     * @return a new Perseus consumer
     */
    PerseusOAuthConsumer createConsumerForUser(String userId, String key, String secret, OAuthServiceProvider serviceProvider);

    /**
     * Creates a Perseus consumer designated by its key, to grant access permissions to an account, with consumer secret
     * 
     * @param consumerKey the identifier of the consumer
     * @param consumerSecret the shared secret between the consumer and provider that the consumer will be storing
     * @return a new Perseus consumer
     */
    default PerseusOAuthConsumer createConsumerForUser(String consumerKey, String consumerSecret) {
        // Passes null for both the account and the service provider, so the consumer is tied to no
        // account and carries no provider details.
        return createConsumerForUser(null, consumerKey, consumerSecret, null);
    }
}
