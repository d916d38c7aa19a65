package fr.brarivan.ocp.license.validator.api;

/**
 * The request authorization manager that takes the license into account.
 */
public interface OoOoOoOoOoOo extends RequestLicenseAuthorizationManager {
}
