/*
 * Lombok-built result of searching one record within a batch job. It carries document scores, an
 * error message, the top match, counts and the top score.
 */
package com.nordeno.identity.common.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class BatchSearchResult {

  private Long batchSearchJobId;
  private Long recordId;
  /**
   * Scores are boxed Float values keyed by a string per document.
   */
  private Map<String, Float> indexDocAndScores;
  private String errorMessage;
  private Map<String, Object> topResult;
  private int matchCount;
  private int displayCount;
  private float topScore;
}
