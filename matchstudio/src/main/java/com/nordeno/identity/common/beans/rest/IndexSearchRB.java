/*
 * Holds an index search request (field and weight sets, window size, display threshold and match
 * configuration id), with Lombok-generated accessors and builder.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class IndexSearchRB {
  Set<IndexSearchFieldRB> fields;
  Set<SearchWeightsRB> weights;
  String windowSize;
  String displayThreshold;
  String matchConfigurationId;
}
