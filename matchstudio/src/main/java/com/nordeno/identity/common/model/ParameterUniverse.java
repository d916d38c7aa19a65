/*
 * Lombok data holder listing the named parameter profiles that make up one parameter universe.
 */
package com.nordeno.identity.common.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ParameterUniverse {
  List<ParameterProfiles> profiles;
}
