/*
 * Pairs an old and a new password in one Lombok bean with accessors, constructors and a builder.
 */
package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ChangePasswordRB {
    private String oldPassword;
    private String newPassword;
}
