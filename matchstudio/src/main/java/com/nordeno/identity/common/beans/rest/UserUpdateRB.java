/*
 * Lombok bean carrying a user update: account flag, role, display name, password and per-project
 * permissions. Unset booleans read false, and Lombok names this flag's accessors
 * isTemporaryPassword() and setTemporaryPassword().
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.MatchStudioRole;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserUpdateRB {
    private boolean disabled;
    private MatchStudioRole role;
    private String displayName;
    private String password;
    private boolean isTemporaryPassword;
    private List<ProjectPermission> projectPermissions;
}
