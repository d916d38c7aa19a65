package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.MatchStudioRole;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST view of a user. Field names follow MatchStudioUserEntity, since ModelMapper maps one onto
 * the other; password is left null in responses.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MatchStudioUserRB {
    private Long id;
    private String username;
    private String password;
    private MatchStudioRole role;
    private boolean disabled;
    private String displayName;
    private ZonedDateTime lastActive;
    private boolean isTemporaryPassword;
    private boolean welcomeModalBeenSeen;
    private List<ProjectPermission> projectPermissions;
}
