package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import java.util.Set;
import java.util.UUID;

/**
 * The role of the authorization adviser is to return the actual access levels for the current user on the resources with given access policy ids.
 *
 */
public interface IAuthorizationAdviser {

    /**
     * Returns the {@link Set} of {@link fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectAccessLevel} for the current user for the given aggregate.
     *
     * @param userId
     *            The id of the user
     * @param accessPolicyIds
     *            The {@link Set} of access policies ids attached to the aggregate
     * @return the corresponding {@link Set} of {@link fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectAccessLevel}
     */
    Set<String> getUserAccessLevels(UUID userId, Set<String> accessPolicyIds);

}
