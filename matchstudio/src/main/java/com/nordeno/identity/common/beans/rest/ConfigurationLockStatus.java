package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class is to be used to enabled flag for re-enable configuration editing
 */

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ConfigurationLockStatus {
    /**
     * Primitive, so a missing JSON field or unset builder leaves false.
     */
    boolean enabled;
}
