package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;

/**
 * Service interface used to determine if the current user has a given permission for a given resource id.
 *
 */
public interface IPermissionValidator {

    /**
     * Checks if the given user can perform a specific action on a resource identified by its resourceType and resourceId.
     *
     *
     * @param currentUser
     *            the user that is checked for permission
     * @param resourceType
     *            the type of the aggregate owning the resource
     * @param action
     *            the specified action
     * @param resourceId
     *            the id of the resource
     * @return true when validation is granted, false otherwise.
     */
    boolean hasPermission(IOCPUser currentUser, String resourceType, String action, String resourceId);

    /**
     * Whether this service can check permission for the given resourceType.
     *
     * @param resourceType
     *            the type of the resource
     * @return true if it can, false otherwise.
     *
     */
    boolean canValidate(String resourceType);

}
