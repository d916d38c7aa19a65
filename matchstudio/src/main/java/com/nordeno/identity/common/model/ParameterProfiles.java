/*
 * Lombok data holder pairing a profile name with its map of parameter names to values.
 */
package com.nordeno.identity.common.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ParameterProfiles {
  String name;
  Map<String, Object> parameters;
}
