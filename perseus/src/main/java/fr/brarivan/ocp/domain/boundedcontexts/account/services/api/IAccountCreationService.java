package fr.brarivan.ocp.domain.boundedcontexts.account.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service used to create {@link Account} entities.
 *
 **/
public interface IAccountCreationService {
    /**
     * Links the account to the OAuth2 identity given by the registration id and provider id.
     */
    IResult<Account> createOAuthBasedAccount(ICause cause, String username, UUID roleId, String registrationId, String oauth2Id);

    /**
     * Creates an OAuth based account with no role of its own: its roles are given afterwards
     * (account roles, see the listeners of the account creation).
     */
    default IResult<Account> createOAuthBasedAccount(ICause cause, String username, String registrationId, String oauth2Id) {
        return this.createOAuthBasedAccount(cause, username, null, registrationId, oauth2Id);
    }

    /**
     * The password must equal its confirmation, and the owner name must pass validation.
     */
    IResult<Account> createPasswordBasedAccount(ICause cause, String username, UUID roleId, String password, String passwordConfirmation);

    IResult<Account> createAccountWithoutCredentials(ICause cause, String username, UUID roleId);

    /**
     * Stub implementation: every method returns null rather than a result, so callers must not
     * assume a non-null IResult.
     */
    class NoOp implements IAccountCreationService {

        @Override
        public IResult<Account> createOAuthBasedAccount(ICause cause, String username, UUID roleId, String registrationId, String oauth2Id) {
            return null;
        }

        @Override
        public IResult<Account> createPasswordBasedAccount(ICause cause, String username, UUID roleId, String password, String passwordConfirmation) {
            return null;
        }

        @Override
        public IResult<Account> createAccountWithoutCredentials(ICause cause, String username, UUID roleId) {
            return null;
        }
    }

}
