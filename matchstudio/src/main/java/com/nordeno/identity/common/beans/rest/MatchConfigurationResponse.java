/*
 * Wraps a list of MatchConfigurationRB beans as one response body, with Lombok accessors and
 * builder.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MatchConfigurationResponse {

  List<MatchConfigurationRB> matchConfigurations;
}
