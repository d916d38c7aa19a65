package fr.brarivan.ocp.application.initialization;

import fr.brarivan.ocp.application.initialization.api.IOCPPermissionEvaluator;

import java.io.Serializable;
import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Answers the {@code hasPermission(id, type, permission)} expressions of the services with the capability of the same
 * type and name (the capability voters), for the signed-in user only.
 */
@Service
public class OCPPermissionEvaluator implements IOCPPermissionEvaluator {

    private final ICapabilityEvaluator capabilityEvaluator;

    public OCPPermissionEvaluator(ICapabilityEvaluator capabilityEvaluator) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {
        // Every expression names the type of its target, see the other method.
        return false;
    }

    @Override
    public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType, Object permission) {
        boolean hasPermission = false;
        if (authentication != null && authentication.isAuthenticated() && !(authentication instanceof AnonymousAuthenticationToken) && permission != null) {
            String identifier = targetId == null ? null : targetId.toString();
            hasPermission = this.capabilityEvaluator.hasCapability(targetType, identifier, permission.toString());
        }
        return hasPermission;
    }
}
