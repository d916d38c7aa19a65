package fr.brarivan.perseus.server.jama.app.api;

import fr.brarivan.perseus.server.jama.app.graphql.ClearUserFriendApiKeyInput;
import fr.brarivan.perseus.server.jama.app.graphql.UserFriendApiKeyInput;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.UserFriendApiKey;

import java.util.UUID;

import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The service providing API Key storage and lookup features.
 */
public interface IUserFriendApiKeyRegistrationService {
	/**
	 * Registers a new API Key for the given user and friend server.
	 *
	 * @param input
	 *            the input holding the friend server and the API key to use to identify the user
	 */
	IResult<UserFriendApiKey> registerUserFriendApiKey(UserFriendApiKeyInput input);

	/**
	 * Unregisters the user API key locally stored for the given friend server.
	 * 
	 * @param input
	 *            the input identifying the API key to unregister
	 */
	IResult<UUID> unregisterUserFriendApiKey(ClearUserFriendApiKeyInput input);
}
