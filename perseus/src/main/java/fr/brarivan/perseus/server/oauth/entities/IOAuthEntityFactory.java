/*
 * Creates instances of each OAuth entity type without exposing their concrete classes.
 */
package fr.brarivan.perseus.server.oauth.entities;

public interface IOAuthEntityFactory {

	IOAuthAccessToken createAccessToken();

	IOAuthConsumer createConsumer();

	IOAuthConsumerToken createConsumerToken();

	IOAuthFriend createFriend();

}
