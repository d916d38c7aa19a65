/*
 * Counterpart of PairwiseDataPair that wraps a StringDataPair, with the same Lombok accessors and
 * builder.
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
public class PairwiseStringDataPair {
    private StringDataPair dataPair;
}
