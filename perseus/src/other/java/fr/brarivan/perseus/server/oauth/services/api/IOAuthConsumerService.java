/*
 * Declares the operations for storing, listing, updating and removing OAuth consumers by their
 * consumer key, and for finding the consumer behind an incoming OAuth message.
 */
package fr.brarivan.perseus.server.oauth.services.api;

import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;

import java.io.IOException;
import java.util.Collection;

import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

public interface IOAuthConsumerService {
	
	public PerseusOAuthConsumer addConsumer(PerseusOAuthConsumer consumer);
	
	public Collection<PerseusOAuthConsumer> getAllConsumers();
	
	public boolean hasConsumer(String consumerKey);
	
	public PerseusOAuthConsumer getConsumer(String consumerKey);
	
	/**
	 * Unlike the key-based lookup, this works from an OAuthMessage and may throw OAuthException or
	 * IOException.
	 */
	public PerseusOAuthConsumer getConsumer(OAuthMessage request) throws OAuthException,IOException;
	
	public PerseusOAuthConsumer removeConsumer(String consumerKey);
	
	public void updateConsumer(String consumerKey, String consumerName, boolean enabled, boolean isFriend);

}
