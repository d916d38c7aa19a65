package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.MatchStudioRole;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST body for creating a user.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NewUserRB {
    private String username;
    private String password;
    private String displayName;
    private MatchStudioRole role;

    /**
     * Copies username, password, display name and role; the rest is left for the caller to set.
     */
    public static MatchStudioUserRB toMatchStudioUserRB(NewUserRB newUserRB) {
        return MatchStudioUserRB.builder()
            .username(newUserRB.getUsername())
            .password(newUserRB.getPassword())
            .displayName(newUserRB.getDisplayName())
            .role(newUserRB.getRole())
            .build();
    }
}
