/*
 * Denies when the token names a user other than the JVM's user.name system property. A token
 * without a user constraint is allowed.
 */
package fr.brarivan.ocp.license.validator.decisionvoters;

import fr.brarivan.ocp.license.token.common.Akf;
import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.validator.decisionvoters.api.VoteResult;
import fr.brarivan.ocp.license.validator.decisionvoters.api.DecisionVoter;

import org.springframework.stereotype.Service;

@Service
public class UserDecisionVoter implements DecisionVoter {

	@Override
	public VoteResult vote(Odkje token) {
		if (token.getDj() == null) {
			return VoteResult.ALLOW;
		}
		VoteResult res = VoteResult.ALLOW;
		Akf userConstraint = token.getDj();
		// The match is exact and case-sensitive, so a token value of alice denies a process
		// running as Alice.
		if (!userConstraint.getWpo().equals(System.getProperty("user.name"))) {
			res = VoteResult.DENY;
		}
		return res;
	}

}
