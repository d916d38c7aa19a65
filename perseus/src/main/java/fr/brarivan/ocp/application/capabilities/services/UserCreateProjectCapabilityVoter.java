/*
 * Decides whether the authenticated user may create a project for the user named by the
 * identifier, without a shared strategy. The vote starts as DENIED and becomes GRANTED only when
 * three things hold: the identifier is the authenticated user's own name, that user has at least
 * one role, and the permission search finds a match for the User type, the create_project action
 * and that identifier. Other pairs, and a null identifier, get ABSTAIN.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.role.services.api.IRoleProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@CapabilityVoter(
        type = "User",
        capability = "create_project",
        description = """
                Someone can create a project for a user if the following criteria are satisfied:

                - They have the role with the User:create_project permission
                - They create a project for themselves
                """
)
public class UserCreateProjectCapabilityVoter implements ICapabilityVoter {

    /**
     * Supplies the roles of a user looked up by name.
     */
    private final IRoleProvider roleProvider;

    private final IRoleSearchService roleSearchService;

    public UserCreateProjectCapabilityVoter(IRoleProvider roleProvider, IRoleSearchService roleSearchService) {
        this.roleProvider = Objects.requireNonNull(roleProvider);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        if ("User".equals(type) && "create_project".equals(capability) && identifier != null) {
            // Default result: every failed check below leaves it DENIED, never ABSTAIN.
            CapabilityVote vote = CapabilityVote.DENIED;

            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // The identifier must equal the authenticated name, so asking to create a project for
            // any other user is denied before roles are looked up.
            if (authentication.isAuthenticated() && authentication.getName().equals(identifier)) {
                String username = authentication.getName();
                List<UUID> rolesIds = this.roleProvider.getUserRoles(username).stream().map(Role::getId).toList();
                // With no roles the permission query is skipped and the vote stays DENIED.
                if (!rolesIds.isEmpty()) {
                    // The identifier, already known to equal the authenticated user's name, is
                    // passed as the resource id of the permission searched for.
                    boolean hasPermission = roleSearchService.existsPermissionByResourceTypeAndActionAndResourceId(rolesIds, type, capability, identifier);
                    if (hasPermission) {
                        vote = CapabilityVote.GRANTED;
                    }
                }
            }
            return vote;
        }
        return CapabilityVote.ABSTAIN;
    }
}
