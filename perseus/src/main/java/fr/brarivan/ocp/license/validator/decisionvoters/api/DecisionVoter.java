/*
 * Contract for a check that judges a token of type Odkje and answers ALLOW or DENY.
 */
package fr.brarivan.ocp.license.validator.decisionvoters.api;

import fr.brarivan.ocp.license.token.common.Odkje;

public interface DecisionVoter {

	public VoteResult vote(Odkje token);

}
