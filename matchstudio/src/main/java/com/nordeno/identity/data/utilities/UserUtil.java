package com.nordeno.identity.data.utilities;

import com.nordeno.identity.common.enums.MatchStudioRole;

import org.springframework.security.core.Authentication;

/**
 * Helpers over the signed-in user.
 */
public final class UserUtil {

    private UserUtil() {
    }

    /**
     * True when the user holds the global admin role.
     */
    public static boolean isAdmin(final Authentication authentication) {
        return authentication != null && authentication.getAuthorities().stream()
            .anyMatch(authority -> MatchStudioRole.ROLE_ADMIN.name().equals(authority.getAuthority()));
    }
}
