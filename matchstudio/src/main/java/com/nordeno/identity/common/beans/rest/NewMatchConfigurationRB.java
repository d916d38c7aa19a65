/*
 * Request body for a new match configuration, holding a project id, names, an extended-values flag
 * and a parameter universe hierarchy. Lombok supplies accessors, builder and constructors, and
 * ProjectResource reports the project id. The static converter maps the body field by field into a
 * MatchConfigurationRB.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.model.ParameterUniverseHierarchy;
import com.nordeno.identity.common.util.ProjectResource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST body for creating new match configurations.
 */
@Data
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class NewMatchConfigurationRB implements ProjectResource {
    Long projectId;
    String matchConfigurationName;
    String parameterUniverseName;
    /**
     * As a primitive, this flag defaults to false when it is never set, so it can never be null.
     */
    boolean extendedValuesEnabled;
    ParameterUniverseHierarchy parameterUniverseHierarchy;

    @Override
    public Long getResourceIdentifier() {
        return projectId;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.NEW_PARAMETER_CONFIGURATION;
    }

    /**
     * Copies all five fields, reading the flag through its Lombok is-getter. A null argument
     * throws NullPointerException.
     */
    public static MatchConfigurationRB toMatchConfigurationRB(NewMatchConfigurationRB newMatchConfigurationRB) {
        return MatchConfigurationRB.builder()
                .matchConfigurationName(newMatchConfigurationRB.getMatchConfigurationName())
                .projectId(newMatchConfigurationRB.getProjectId())
                .parameterUniverseName(newMatchConfigurationRB.getParameterUniverseName())
                .parameterUniverseHierarchy(newMatchConfigurationRB.getParameterUniverseHierarchy())
                .extendedValuesEnabled(newMatchConfigurationRB.isExtendedValuesEnabled())
                .build();
    }
}
