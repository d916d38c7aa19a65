package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.ProjectRole;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user's role in a project, as sent with a project.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserPermission {
    private Long userId;
    private ProjectRole role;
}
