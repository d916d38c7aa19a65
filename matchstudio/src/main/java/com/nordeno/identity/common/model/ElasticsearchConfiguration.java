/*
 * Mutable settings bundle of two int sizes, three double scores or thresholds, and an exact-match
 * flag, with Lombok accessors, a builder and constructors.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ElasticsearchConfiguration {
  private int windowSize;
  private int resultSize;
  private double scoreIfNull;
  private double matchThreshold;
  private double displayThreshold;
  private boolean enableExactMatch;
}
