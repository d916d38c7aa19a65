/*
 * Request body carrying an index id and a cron value for a new scheduler. Lombok generates its
 * accessors, builder and constructors, and the static converter turns it into an IndexSchedulerRB.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.nordeno.identity.common.util.ProjectResource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST bodies for creating new Index Schedulers.
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NewIndexSchedulerRB implements ProjectResource {
    Long indexId;
    CronValueRB cronValue;

    @Override
    public Long getResourceIdentifier() {
        // For this resource, the identifier reported through ProjectResource is the index id
        // rather than a project id.
        return indexId;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.NEW_INDEX_SCHEDULER;
    }
    /**
     * Copies exactly the two fields into a new IndexSchedulerRB, and a null argument throws
     * NullPointerException at the first getter call.
     */
    public static IndexSchedulerRB toIndexSchedulerRB(NewIndexSchedulerRB newIndexSchedulerRB) {
        return IndexSchedulerRB.builder()
                .indexId(newIndexSchedulerRB.getIndexId())
                .cronValue(newIndexSchedulerRB.getCronValue())
                .build();
    }
}
