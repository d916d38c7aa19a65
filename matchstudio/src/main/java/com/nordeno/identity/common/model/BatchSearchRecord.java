/*
 * Lombok-generated mutable holder for one record of a batch search: the record's input fields
 * keyed by name, plus its top match, counts and score.
 */
package com.nordeno.identity.common.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BatchSearchRecord {

  private Long recordId;

  private Map<String, Object> fields;

  private Map<String, Object> topResult;

  private int matchCount;

  private int displayCount;

  private float topScore;

  private Long rowNumber;
}
