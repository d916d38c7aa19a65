package fr.brarivan.ocp.license.validator.decisionvoters.server;

import fr.brarivan.ocp.license.token.common.Fkai;
import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OOOOOOOOOO;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OoooOooO;

import java.time.Instant;

import org.springframework.stereotype.Service;

/**
 * Will vote in favor of the token unless the current date is before its
 * allowed start date or after its allowed end date.
 */
@Service
public class LicenseDateDecisionVoter implements OoooOooO {

    @Override
    public OOOOOOOOOO o(Odkje token) {
        if (token.getDjf() == null) {
            return OOOOOOOOOO.Oo;
        }
        Fkai dates = token.getDjf();
        OOOOOOOOOO result = OOOOOOOOOO.Oo;
        Instant now = Instant.now();
        if (now.isBefore(dates.sduq()) || now.isAfter(dates.qsofg())) {
            result = OOOOOOOOOO.oO;
        }
        return result;
    }

}
