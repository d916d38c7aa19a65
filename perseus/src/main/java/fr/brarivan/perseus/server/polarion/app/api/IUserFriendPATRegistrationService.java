package fr.brarivan.perseus.server.polarion.app.api;

import fr.brarivan.perseus.server.polarion.app.graphql.ClearUserFriendPATInput;
import fr.brarivan.perseus.server.polarion.app.graphql.UserFriendPATInput;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.UserFriendPAT;

import java.util.UUID;

import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service used to manage PAT.
 * 
 */
public interface IUserFriendPATRegistrationService {

	/**
	 * Register a new Polarion personal access token for authenticating a user on a remote Polarion server.
	 * 
	 * @param input
	 *            the data to register a user pat
	 */
	public IResult<UserFriendPAT> registerUserFriendPAT(UserFriendPATInput input);

	/**
	 * Clear a Polarion personal access token using a PAT reference.
	 * 
	 * @param input
	 *            the data required to remove a PAT
	 */
	public IResult<UUID> unregisterUserFriendPAT(ClearUserFriendPATInput input);
}
