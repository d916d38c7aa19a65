/*
 * Declares the changes that can be made to an existing account found by username; each returns an
 * IResult that carries no value on success.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account.services.api;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service used to update Account entities.
 *
 **/
public interface IAccountUpdateService {

    IResult<Void> addOAuth2Metadata(ICause cause, String username, String registrationId, String oauth2Id);

    IResult<Void> editAccountEnablement(ICause cause, String username, boolean enabled);

    /**
     * Takes the new password twice so the two entries can be compared before anything changes.
     */
    IResult<Void> resetAccountPassword(ICause cause, String username, String password, String passwordConfirmation);

    /**
     * Unlike the search NoOp, every method here returns null instead of an IResult, so callers get
     * no Success or Failure to inspect.
     */
    class NoOp implements IAccountUpdateService {

        @Override
        public IResult<Void> addOAuth2Metadata(ICause cause, String username, String registrationId, String oauth2Id) {
            return null;
        }

        @Override
        public IResult<Void> editAccountEnablement(ICause cause, String username, boolean enabled) {
            return null;
        }

        @Override
        public IResult<Void> resetAccountPassword(ICause cause, String username, String password, String passwordConfirmation) {
            return null;
        }
    }
}
