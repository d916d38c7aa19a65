/*
 * Lombok bean of seven int usage counts and limits, and the no-args constructor leaves each one at
 * zero until set.
 */
package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Model class for a RosetteIdentity usage data.
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UsageDataRB {

    int searchesRemaining;
    int indicesRemaining;
    int maxDailySearches;
    int maxIndices;
    int maxIndexRecords;
    int minWindowSize;
    int maxWindowSize;
}
