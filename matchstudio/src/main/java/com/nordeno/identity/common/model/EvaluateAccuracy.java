/*
 * Carries one accuracy evaluation of a file under a configuration, with its status, progress and
 * scores; Lombok generates accessors, equality, a builder and both constructors.
 */
package com.nordeno.identity.common.model;

import com.nordeno.identity.common.enums.EvaluateStatusEnum;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class EvaluateAccuracy {
  private Long id;
  private Long fileId;
  private String fileName;
  private Long configurationId;
  private String configurationName;
  private ZonedDateTime evalDate;
  private EvaluateStatusEnum status;
  /**
   * A progress count read against totalRecords; nothing here keeps it within that total.
   */
  private int recordsProcessed;
  private int totalRecords;
  private String evaluationId;
  private Long serverId;
  private Long projectId;
  private List<EvaluateAccuracyScore> accuracyScores;
}
