package fr.brarivan.ocp.license.validator.api;

import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;

/**
 * This is the base interface to extend when providing your own implementation of Spring's
 * {@link AuthorizationManager} for {@link RequestAuthorizationContext} checks to verify the
 * presence of a valid application license.
 *
 */
public interface RequestLicenseAuthorizationManager extends AuthorizationManager<RequestAuthorizationContext> {

}
