package fr.brarivan.ocp.license.validator.api;

import org.springframework.security.access.AccessDecisionManager;

/**
 * This is the base interface to extend when providing your own implementation of Spring's
 * {@link AccessDecisionManager} to check the presence of a valid application license.
 *
 */
public interface LicenseAccessDecisionManager extends AccessDecisionManager {

}
