/*
 * Wraps a single DataPair; Lombok @Data adds accessors plus value-based equals and hashCode.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class PairwiseDataPair {
    private DataPair dataPair;
}
