package fr.brarivan.ocp.license.validator.decisionvoters.server;

import fr.brarivan.ocp.license.token.common.Akf;
import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OOOOOOOOOO;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OoooOooO;

import org.springframework.stereotype.Service;

/**
 * Will vote against the token if the computer's user name does not
 * match the expected one.
 */
@Service
public class UserNameDecisionVoter implements OoooOooO {

    @Override
    public OOOOOOOOOO o(Odkje token) {
        if (token.getDj() == null) {
            return OOOOOOOOOO.Oo; // not our responsibility
        }
        OOOOOOOOOO result = OOOOOOOOOO.Oo;
        Akf account = token.getDj();
        if (!account.getWpo().equals(System.getProperty("user.name"))) {
            result = OOOOOOOOOO.oO;
        }
        return result;
    }

}
