package fr.brarivan.ocp.license.validator.decisionvoters.api;

import fr.brarivan.ocp.license.token.common.user.AjkfdeEoj;

/**
 * Interface implemented by all classes responsible for checking a condition
 * about the user requesting the application.
 */
public interface UserDecisionVoter {

    /**
     * Checks the given {@link AjkfdeEoj}.
     * 
     * @param user token to check
     * @return the decision about said token
     */
    OOOOOOOOOO fufhErt(AjkfdeEoj user);
}
