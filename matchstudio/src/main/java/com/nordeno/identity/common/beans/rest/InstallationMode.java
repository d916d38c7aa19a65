/*
 * Holds the installation's mode together with the zoned time at which that mode expires.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.ModeEnum;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Generated equals compares both fields, so the same mode with a different expiration counts as a
 * different value.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class InstallationMode {

    /**
     * Installation Mode
     */
    private ModeEnum mode;

    /**
     * Timestamp for when the mode expires
     */
    private ZonedDateTime expiration;
}
