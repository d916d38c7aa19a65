/*
 * Votes on capability requests so that a user holding only read access to a project cannot edit,
 * rename or delete it. Requests outside that case are granted. Inside it, the authorities in the
 * current security context are checked for the server admin role, which lifts the restriction.
 * Otherwise the current user's access levels for the project are fetched from the permission
 * service and tested.
 */
package fr.brarivan.ocp.application.authorization.capabilities;

import fr.brarivan.ocp.application.permissions.services.api.IPermissionApplicationService;

import java.util.Objects;
import java.util.Set;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ProjectReadOnlyCapabilityVoter implements ICapabilityVoter {

    private final IPermissionApplicationService permissionApplicationService;

    public ProjectReadOnlyCapabilityVoter(IPermissionApplicationService permissionApplicationService) {
        this.permissionApplicationService = Objects.requireNonNull(permissionApplicationService);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        CapabilityVote result = CapabilityVote.GRANTED;
        // Only project edit, rename and delete requests with a non-blank identifier reach the role
        // check and the permission lookup; every other request stays GRANTED.
        if (this.canHandle(type, identifier, capability)) {

            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            boolean isServerAdmin = authentication.getAuthorities().stream()
                    .map(GrantedAuthority::getAuthority)
                    .anyMatch(authority -> authority.equals("ROLE_Server Admin"));

            if (!isServerAdmin && this.isReadOnly(identifier)) {
                result = CapabilityVote.DENIED;
            }
        }
        return result;
    }

    private boolean canHandle(String type, String identifier, String capability) {
        boolean canHandle = "Project".equals(type);
        canHandle = canHandle && ("edit".equals(capability) || "rename".equals(capability) || "delete".equals(capability));
        canHandle = canHandle && identifier != null && !identifier.isBlank();
        return canHandle;
    }

    private boolean isReadOnly(String projectId) {
        Set<String> permissions = this.permissionApplicationService.getCurrentUserProjectAccessLevels(AggregateReference.to(projectId));
        // Read-only means READ is present with neither WRITE nor ADMIN. For example, {READ} is
        // denied, while {READ, WRITE} and an empty set are both granted.
        return permissions.contains("READ") && !permissions.contains("WRITE") && !permissions.contains("ADMIN");
    }
}
