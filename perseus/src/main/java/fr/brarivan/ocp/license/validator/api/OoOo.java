package fr.brarivan.ocp.license.validator.api;

/**
 * The access decision manager that takes the license into account.
 */
public interface OoOo extends LicenseAccessDecisionManager {
}
