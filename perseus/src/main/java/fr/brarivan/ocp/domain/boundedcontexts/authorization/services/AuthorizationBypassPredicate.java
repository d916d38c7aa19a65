package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAuthorizationBypassPredicate;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Work the server does on its own behalf (no signed-in user, or the "system" account) is not subject to the project
 * access rules.
 */
@Service
public class AuthorizationBypassPredicate implements IAuthorizationBypassPredicate {

    @Override
    public boolean shouldBypassAuthorization() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null || authentication.getPrincipal() instanceof IOCPUser ocpUser && "system".equals(ocpUser.getUsername());
    }
}
