package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import java.util.UUID;

/**
 * Service of the authorization bounded context.
 */
public interface IProjectPermissionPredicate {

    boolean hasProjectPermission(UUID accountId, String projectId, String permission);

}
