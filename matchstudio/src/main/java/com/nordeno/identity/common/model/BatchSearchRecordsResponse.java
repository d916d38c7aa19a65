/*
 * Lombok-generated holder that pairs a batch search id with its list of records and a separate
 * total count.
 */
package com.nordeno.identity.common.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BatchSearchRecordsResponse {

  private Long batchSearchId;

  private List<BatchSearchRecord> batchSearchRecords;

  private int total;
}
