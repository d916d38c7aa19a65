/*
 * Lombok data holder pairing a StringDataPair with the name of a parameter universe.
 */
package com.nordeno.identity.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PairwiseStringParamUniverse {
  private StringDataPair dataPair;
  
  /**
   * Left out of serialized JSON when null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String parameterUniverse; 
  
}
