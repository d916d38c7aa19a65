/*
 * Spring component that returns a new, empty instance of one of four OAuth entity classes behind
 * its interface type on each call. It uses their no-argument constructors, whereas the repository
 * row mappers use the constructor taking false.
 */
package fr.brarivan.perseus.server.oauth.infra.entities;

import fr.brarivan.perseus.server.oauth.entities.IOAuthAccessToken;
import fr.brarivan.perseus.server.oauth.entities.IOAuthConsumer;
import fr.brarivan.perseus.server.oauth.entities.IOAuthConsumerToken;
import fr.brarivan.perseus.server.oauth.entities.IOAuthEntityFactory;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import org.springframework.stereotype.Component;

@Component
public class OAuthEntityFactory implements IOAuthEntityFactory {
	
	@Override
	public IOAuthAccessToken createAccessToken() {
		return new OAuthAccessToken();
	}

	@Override
	public IOAuthConsumer createConsumer() {
		return new OAuthConsumer();
	}

	@Override
	public IOAuthConsumerToken createConsumerToken() {
		return new OAuthConsumerToken();
	}

	@Override
	public IOAuthFriend createFriend() {
		return new OAuthFriend();
	}

}
