/*
 * Creates OAuth consumers either from a stored friend's key and secret, or from a user-supplied
 * callback, key, secret and service provider. Both kinds then get the same two properties: an
 * Accept-Encoding header allowing compressed responses, and the parameter style taken from
 * configuration.
 */
package fr.brarivan.perseus.server.oauth.infra;

import fr.brarivan.perseus.server.oauth.api.IPerseusOAuthConsumerFactory;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.configuration.OauthProperties;
import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;

import java.util.Objects;

import net.oauth.OAuthServiceProvider;

import org.springframework.stereotype.Component;

@Component
public class PerseusOAuthConsumerFactory implements IPerseusOAuthConsumerFactory {

	private final OauthProperties oauthProperties;

	public PerseusOAuthConsumerFactory(OauthProperties oauthProperties) {
		this.oauthProperties = Objects.requireNonNull(oauthProperties);
	}

	public PerseusOAuthConsumer createConsumerForFriend(OAuthFriend friend) {
		// Only the key and secret are passed here, with no callback or service provider.
		PerseusOAuthConsumer consumer = new PerseusOAuthConsumer(friend.getKey(), friend.getSecret());
		return withPerseusProperties(consumer);
	}

	public PerseusOAuthConsumer createConsumerForUser(String callbackURL, String consumerKey, String consumerSecret,
			OAuthServiceProvider serviceProvider) {
		PerseusOAuthConsumer consumer = new PerseusOAuthConsumer(callbackURL, consumerKey, consumerSecret,
				serviceProvider);
		return withPerseusProperties(consumer);
	}

	private PerseusOAuthConsumer withPerseusProperties(PerseusOAuthConsumer consumer) {
		// Sets properties on the consumer passed in and returns that same object, so both factory
		// methods return it configured rather than a copy.
		consumer.setProperty("HTTP.header.Accept-Encoding", "gzip,compress,deflate");
		consumer.setProperty("parameterStyle", this.oauthProperties.getConsumerParameterStyle());
		return consumer;
	}

}
