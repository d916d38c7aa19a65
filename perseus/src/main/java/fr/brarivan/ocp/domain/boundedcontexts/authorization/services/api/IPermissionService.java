/*
 * Looks up, for one project and one user, two sets of strings: access levels and roles.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import java.util.Set;
import java.util.UUID;

public interface IPermissionService {

    Set<String> findProjectUserAccessLevels(String projectId, UUID userId);

    Set<String> findRoleOnProject(String projectId, UUID userId);

}
