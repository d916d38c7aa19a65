/*
 * Holds the cron schedule of one index and the times and status of its update runs.
 */
package com.nordeno.identity.common.model;

import com.nordeno.identity.common.enums.IngestStatusEnum;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class IndexScheduler {
  private Long id;
  private Long indexId;
  private String cronExpression;
  /**
   * Boxed, so it may be null as well as true or false.
   */
  private Boolean active;
  private String alternateIndexName;
  private ZonedDateTime lastSuccessfulUpdate;
  private ZonedDateTime nextScheduledUpdate;
  private ZonedDateTime lastAttemptedUpdate;
  private IngestStatusEnum lastJobStatus;
}
