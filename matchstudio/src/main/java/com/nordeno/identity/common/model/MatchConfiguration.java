/*
 * Mutable Lombok data holder for a match configuration: identifiers, timestamps, flags and a
 * nested parameter-universe hierarchy, built through the builder or either constructor.
 */
package com.nordeno.identity.common.model;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MatchConfiguration {
    private Long id;
    private String matchConfigurationName;
    private Long serverId;
    private ZonedDateTime createdOnDate;
    private ZonedDateTime lastEditedDate;
    private ZonedDateTime lastRunDate;
    /**
     * Lombok drops the is prefix for boolean fields, so the accessors are isUpload() and
     * setUpload().
     */
    private boolean isUpload;
    private String parameterUniverseName;
    private Long evaluations;
    private ParameterUniverseHierarchy parameterUniverseHierarchy;
    private boolean advancedEnabled;
    private boolean extendedValuesEnabled;
    private Long projectId;
}
