package fr.brarivan.ocp.domain.boundedcontexts.license.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.license.token.common.user.AjkfdeEoj;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service to manage token creation.
 */
public interface ITokenCreationService {

	/**
	 * Creates a list of new tokens for a license.
	 * 
	 * @param cause
	 *            the cause for this creation, if available
	 * @param licenseId
	 *            the id of the license the tokens are for
	 * @param licenseUser
	 *            the license-info of the user describing the number of tokens per role
	 * @return result of this creation
	 */
	IResult<List<Token>> createToken(ICause cause, UUID licenseId, AjkfdeEoj licenseUser);

}
