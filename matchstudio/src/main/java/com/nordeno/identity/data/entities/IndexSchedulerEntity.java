/*
 * JPA entity holding the refresh schedule for one index: a cron expression, an active flag, an
 * optional alternate index name, three update timestamps and the last job status.
 */
package com.nordeno.identity.data.entities;

import com.nordeno.identity.common.enums.IngestStatusEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.validation.constraints.NotNull;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IndexSchedulerEntity {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Plain column holding the index id, with no mapped relation.
     */
    private Long indexId;
    private String cronExpression;
    /**
     * Builder and no-arg construction leave this null until set.
     */
    @NotNull
    private Boolean active;
    private String alternateIndexName;
    private ZonedDateTime lastSuccessfulUpdate;
    private ZonedDateTime nextScheduledUpdate;
    private ZonedDateTime lastAttemptedUpdate;
    private IngestStatusEnum lastJobStatus;

}
