/*
 * Lombok-generated holder for two string-to-string maps, with accessors, equality, a builder, and
 * empty or full constructors.
 */
package com.nordeno.identity.common.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DataPair {
  private Map<String,String> data1;
  private Map<String, String> data2;
}
