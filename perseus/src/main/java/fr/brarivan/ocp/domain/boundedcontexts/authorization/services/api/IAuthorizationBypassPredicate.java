package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

/**
 * Interface that can be implemented to register a service used in order to decide if the authorization service
 * should be bypassed or not.
 */
public interface IAuthorizationBypassPredicate {

    /**
     * Return true if the current user should be considered having all authorization and permission.
     *
     */
    boolean shouldBypassAuthorization();
}
