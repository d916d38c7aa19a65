/*
 * Carries an index's update schedule across the REST layer and converts it to and from the
 * IndexScheduler model. Both converters copy the same fields one to one, except the schedule. The
 * model keeps the schedule as a cron expression string, while this bean exposes it as a structured
 * CronValueRB. CronValueRB's parse and build methods are therefore the only translation step. It
 * also implements ProjectResource, reporting its id and the INDEX_SCHEDULER type.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.model.IndexScheduler;
import com.nordeno.identity.common.util.ProjectResource;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Together with NON_NULL, unset boxed fields such as active or the three timestamps are left out
 * of the JSON instead of being written as null.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IndexSchedulerRB implements ProjectResource {

    Long id;
    Long indexId;
    CronValueRB cronValue;
    Boolean active;
    String alternateIndexName;
    ZonedDateTime lastSuccessfulUpdate;
    ZonedDateTime nextScheduledUpdate;
    ZonedDateTime lastAttemptedUpdate;
    IngestStatusEnum lastJobStatus;

    /**
     * Identifies the resource by its id, so a bean without an id reports a null identifier.
     */
    @Override
    public Long getResourceIdentifier() {
        return id;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.INDEX_SCHEDULER;
    }

    public static IndexSchedulerRB fromIndexScheduler(IndexScheduler indexScheduler) {

        // The cron string is parsed into a CronValueRB here and rebuilt in fromIndexSchedulerRB;
        // every other value passes through unchanged.
        return IndexSchedulerRB.builder()
            .id(indexScheduler.getId())
            .indexId(indexScheduler.getIndexId())
            .cronValue(CronValueRB.parseCronExpression(indexScheduler.getCronExpression()))
            .active(indexScheduler.getActive())
            .alternateIndexName(indexScheduler.getAlternateIndexName())
            .lastSuccessfulUpdate(indexScheduler.getLastSuccessfulUpdate())
            .nextScheduledUpdate(indexScheduler.getNextScheduledUpdate())
            .lastAttemptedUpdate(indexScheduler.getLastAttemptedUpdate())
            .lastJobStatus(indexScheduler.getLastJobStatus())
            .build();
    }

    public static IndexScheduler fromIndexSchedulerRB(IndexSchedulerRB indexSchedulerRB) {

        return IndexScheduler.builder()
            .id(indexSchedulerRB.getId())
            .indexId(indexSchedulerRB.getIndexId())
            .cronExpression(CronValueRB.buildCronExpression(indexSchedulerRB.getCronValue()))
            .active(indexSchedulerRB.getActive())
            .alternateIndexName(indexSchedulerRB.getAlternateIndexName())
            .lastSuccessfulUpdate(indexSchedulerRB.getLastSuccessfulUpdate())
            .nextScheduledUpdate(indexSchedulerRB.getNextScheduledUpdate())
            .lastAttemptedUpdate(indexSchedulerRB.getLastAttemptedUpdate())
            .lastJobStatus(indexSchedulerRB.getLastJobStatus())
            .build();
    }
}
