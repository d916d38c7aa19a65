package fr.brarivan.ocp.license.validator.decisionvoters.api;

/**
 * A license voter's answer: Oo lets the license stand, oO refuses it.
 */
public enum OOOOOOOOOO {
	Oo, oO
}
