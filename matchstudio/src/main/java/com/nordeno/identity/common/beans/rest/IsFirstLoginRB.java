package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok drops the "is" prefix for this boolean, so the accessors are isFirstLogin() and
 * setFirstLogin().
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IsFirstLoginRB {

    /**
     * FirstTime Login Default Admin
     */
    boolean isFirstLogin;

    /**
     * Default Admin Username
     */
    String defaultAdminUsername;

    /**
     * Default Admin Password
     */
    String defaultAdminPassword;
}
