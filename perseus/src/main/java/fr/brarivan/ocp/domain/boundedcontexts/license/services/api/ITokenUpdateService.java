package fr.brarivan.ocp.domain.boundedcontexts.license.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Service to manage token update.
 */
public interface ITokenUpdateService {

	/**
	 * Assigns an existing token to the given account.
	 * 
	 * @param cause
	 *            the cause for this assignment, if available
	 * @param tokenId
	 *            the id of the token to assign
	 * @param accountId
	 *            the id of the account to whom assign the token
	 * @return result of this assignment
	 */
	IResult<Void> assignToken(ICause cause, UUID tokenId, UUID accountId);

	/**
	 * Assigns an existing token with the given role to the given account.
	 * 
	 * @param cause
	 *            the cause for this assignment, if available
	 * @param accountId
	 *            the id of the account to whom assign the token
	 * @param roleId
	 *            the id of the role of the token to assign
	 * @return result of this assignment
	 */
	IResult<Void> assignTokenForRole(ICause cause, AggregateReference<Account, UUID> accountId, AggregateReference<Role, UUID> roleId);

	/**
	 * Assigns an existing token with the given role and for the given License to the given account.
	 * 
	 * @param cause
	 *            the cause for this assignment, if available
	 * @param accountId
	 *            the id of the account to whom assign the token
	 * @param roleId
	 *            the id of the role of the token to assign
	 * @param licenseId
	 *            the id of the License of the token to assign
	 * @return result of this assignment
	 */
	IResult<Void> assignTokenForRoleFromLicense(ICause cause, AggregateReference<Account, UUID> accountId, AggregateReference<Role, UUID> roleId, AggregateReference<License, UUID> licenseId);

	/**
	 * Revokes the given token from the given account, returning a failure message when it cannot
	 * be revoked.
	 */
	IResult<Void> revokeToken(ICause cause, UUID tokenId, UUID accountId);

}
