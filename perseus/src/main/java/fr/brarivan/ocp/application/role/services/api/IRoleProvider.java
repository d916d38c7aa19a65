/*
 * Looks up the domain roles held by a user, given that user's identifier.
 */
package fr.brarivan.ocp.application.role.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;

import java.util.List;

public interface IRoleProvider {

    List<Role> getUserRoles(String userId);
}
