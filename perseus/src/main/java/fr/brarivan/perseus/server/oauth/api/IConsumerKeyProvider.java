package fr.brarivan.perseus.server.oauth.api;

import java.io.IOException;

/**
 * Generates a new consumer key for a new consumer application.
 *
 */
public interface IConsumerKeyProvider {

	/**
	 * Requests a key for the new consumer identified by <code>name</code> and
	 * <code>description</code>.
	 *
	 * @param name the name of the consumer application the new consumer key is requested for. MUST
	 *            NOT be <code>null</code>.
	 * @param description a description of the consumer application the new consumer key is requested
	 *            for. MUST NOT be <code>null</code>.
	 * @param callbackURI the callback URI to be used in
	 *            {@link fr.brarivan.perseus.server.oauth.api.ITokenStrategy}. MUST NOT be
	 *            <code>null</code>.
	 * @param trusted whether the consumer key is from a trusted consumer application or not.
	 *
	 * @return the new consumer key
	 *
	 * @throws IOException if request fails for any reason
	 */
	String requestConsumerKey(String name, String description, String callbackURI, boolean trusted)
			throws IOException;

}
