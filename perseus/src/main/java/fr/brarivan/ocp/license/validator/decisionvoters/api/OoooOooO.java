package fr.brarivan.ocp.license.validator.decisionvoters.api;

import fr.brarivan.ocp.license.token.common.Odkje;

/**
 * Votes on a license token.
 */
public interface OoooOooO {

	OOOOOOOOOO o(Odkje token);
}
