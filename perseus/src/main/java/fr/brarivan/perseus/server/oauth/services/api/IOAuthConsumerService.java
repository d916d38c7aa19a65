package fr.brarivan.perseus.server.oauth.services.api;

import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;

import java.io.IOException;
import java.util.Collection;

import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.eclipse.sirius.components.events.ICause;

/**
 * Consumer service interface.
 * 
 */
public interface IOAuthConsumerService {

	/**
	 * Adds an OAuth consumer.
	 * 
	 * @param consumer
	 *            the consumer
	 * @param cause
	 *            a cause for this operation
	 * @return the added consumer
	 */
	PerseusOAuthConsumer addConsumer(PerseusOAuthConsumer consumer, ICause cause);

	/**
	 * Get all consumers.
	 * 
	 * @return all consumers
	 */
	Collection<PerseusOAuthConsumer> getAllConsumers();

	/**
	 * Has consumer.
	 * 
	 * @param key
	 *            the consumer key
	 * @return true if there is consumer with this key
	 */
	boolean hasConsumer(String key);

	/**
	 * Get consumer.
	 * 
	 * @param key
	 *            the consumer key
	 * @return the consumer
	 */
	PerseusOAuthConsumer getConsumer(String key);

	/**
	 * Get consumer.
	 * 
	 * @param message
	 *            the message
	 * @return the consumer
	 */
	PerseusOAuthConsumer getConsumer(OAuthMessage message) throws OAuthException, IOException;

	/**
	 * Remove consumer.
	 * 
	 * @param key
	 *            the consumer key
	 * @param cause
	 *            a cause for this operation
	 * @return the removed consumer
	 */
	PerseusOAuthConsumer removeConsumer(String key, ICause cause);

	/**
	 * Update consumer.
	 * 
	 * @param key
	 *            the consumer key
	 * @param name
	 *            the consumer name
	 * @param trusted
	 *            is trusted
	 * @param enabled
	 *            is enabled
	 * @param cause
	 *            a cause for this operation
	 */
	void updateConsumer(String key, String name, boolean trusted, boolean enabled, ICause cause);

}
