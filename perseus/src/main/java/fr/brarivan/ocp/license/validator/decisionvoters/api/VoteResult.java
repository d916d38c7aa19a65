/*
 * Two-valued outcome returned by each DecisionVoter implementation in this package.
 */
package fr.brarivan.ocp.license.validator.decisionvoters.api;

public enum VoteResult {
	ALLOW, DENY
}
