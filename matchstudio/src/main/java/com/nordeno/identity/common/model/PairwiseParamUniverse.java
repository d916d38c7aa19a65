/*
 * Pairs a DataPair with an optional parameter universe string, built and compared by Lombok.
 */
package com.nordeno.identity.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class PairwiseParamUniverse {
    private DataPair dataPair;
    /**
     * Jackson leaves this property out of the JSON output when it is null.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String parameterUniverse;
}
