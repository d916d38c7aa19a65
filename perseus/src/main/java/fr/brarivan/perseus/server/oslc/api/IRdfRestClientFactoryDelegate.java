package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.util.function.Predicate;

/**
 * A delegate for the creation of specific {@link IRdfRestClient} implementations for given {@link IOAuthFriend}. This
 * is a {@link Predicate} that must return {@code true} if the delegate is able to create {@link IRdfRestClient} for the
 * given {@link IOAuthFriend}.
 *
 */
public interface IRdfRestClientFactoryDelegate extends Predicate<IOAuthFriend> {

	/**
	 * Creates and returns a {@link IRdfRestClient} for the given friend.
	 * 
	 * @param friend
	 *            the friend to connect to.
	 * @return the client
	 */
	public IRdfRestClient createRdfRestClient(IOAuthFriend friend);

}
