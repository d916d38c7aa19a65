/*
 * Allows only while the current instant lies inside the token's period from getSduq to getQsofg,
 * with both ends included. A token without a period is allowed.
 */
package fr.brarivan.ocp.license.validator.decisionvoters;

import fr.brarivan.ocp.license.token.common.Fkai;
import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.validator.decisionvoters.api.VoteResult;
import fr.brarivan.ocp.license.validator.decisionvoters.api.DecisionVoter;

import java.time.Instant;

import org.springframework.stereotype.Service;

@Service
public class ValidityPeriodDecisionVoter implements DecisionVoter {

	@Override
	public VoteResult vote(Odkje token) {
		if (token.getDjf() == null) {
			return VoteResult.ALLOW;
		}
		Fkai validity = token.getDjf();
		VoteResult res = VoteResult.ALLOW;
		Instant now = Instant.now();
		// isBefore and isAfter are strict, so an instant equal to either bound still passes. A
		// period ending at noon allows exactly at noon and denies one nanosecond later.
		if (now.isBefore(validity.getSduq()) || now.isAfter(validity.getQsofg())) {
			res = VoteResult.DENY;
		}
		return res;
	}

}
