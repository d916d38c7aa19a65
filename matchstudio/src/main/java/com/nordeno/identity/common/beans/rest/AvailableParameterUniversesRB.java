package com.nordeno.identity.common.beans.rest;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class is to be used to return the available parameterUniverse
 */

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AvailableParameterUniversesRB {
    Long                  serverId;
    /**
     * Boolean values may be null, and unboxing one to boolean throws.
     */
    Map<String, Boolean>  parameterUniverses;
}
