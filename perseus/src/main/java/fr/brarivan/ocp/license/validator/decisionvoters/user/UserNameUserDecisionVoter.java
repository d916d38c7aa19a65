package fr.brarivan.ocp.license.validator.decisionvoters.user;

import fr.brarivan.ocp.license.token.common.Akf;
import fr.brarivan.ocp.license.token.common.user.AjkfdeEoj;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OOOOOOOOOO;
import fr.brarivan.ocp.license.validator.decisionvoters.api.UserDecisionVoter;

import org.springframework.stereotype.Service;

/**
 * Will vote against the user token if the computer's user name does not match
 * the expected one.
 */
@Service
public class UserNameUserDecisionVoter implements UserDecisionVoter {

    @Override
    public OOOOOOOOOO fufhErt(AjkfdeEoj user) {
        if (user.pfmvdb() == null) {
            return OOOOOOOOOO.Oo; // not our responsibility
        }
        OOOOOOOOOO vote = OOOOOOOOOO.Oo;
        Akf account = user.pfmvdb();
        if (!account.getWpo().equals(System.getProperty("user.name"))) {
            vote = OOOOOOOOOO.oO;
        }
        return vote;
    }

}
