package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.MatchStudioRole;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user a project manager may share a project with.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShareableUserRB {
    private Long id;
    private String username;
    private String displayName;
    private MatchStudioRole role;
    private boolean disabled;
}
