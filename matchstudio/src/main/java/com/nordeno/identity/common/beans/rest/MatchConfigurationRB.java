/*
 * Carries a match configuration between the REST layer and the MatchConfiguration model, as a
 * Lombok bean with builder, accessors and both constructors. Two static converters copy the same
 * thirteen fields one by one, one in each direction. A field added here must be added to both
 * converters, or it is silently lost on the round trip. As a ProjectResource it reports its own id
 * and a fixed resource type.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.model.MatchConfiguration;
import com.nordeno.identity.common.model.ParameterUniverseHierarchy;
import com.nordeno.identity.common.util.ProjectResource;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A ResponseBody representing a MatchConfiguration.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MatchConfigurationRB implements ProjectResource {

  /**
   * Also serves as the resource identifier, so it stays null until set.
   */
  Long id;

  String matchConfigurationName;

  Long serverId;

  Long projectId;

  ZonedDateTime createdOnDate;

  ZonedDateTime lastEditedDate;

  ZonedDateTime lastRunDate;

  /**
   * Lombok keeps the is prefix for a primitive boolean named isUpload, so the getter and the
   * builder method are both isUpload(), as both converters call them.
   */
  boolean isUpload;

  Long evaluations;

  String parameterUniverseName;

  ParameterUniverseHierarchy parameterUniverseHierarchy;

  boolean advancedEnabled;

  boolean extendedValuesEnabled;

  @Override
  public Long getResourceIdentifier() {
    // Returns this configuration's id rather than projectId, and returns null when id was never
    // set.
    return id;
  }

  @Override
  public ResourceType getResourceType() {
    // The type is fixed and does not depend on any field value.
    return ResourceType.PARAMETER_CONFIGURATION;
  }

  /**
   * Converts a MatchConfiguration entity to its REST bean.
   *
   * @param matchConfiguration MatchConfiguration entity
   *
   * @return MatchConfigurationRB object
   */
  public static MatchConfigurationRB fromMatchConfiguration(MatchConfiguration matchConfiguration) {
    // A null argument throws NullPointerException at the first getter call. The hierarchy object
    // is passed by reference, so both beans share it.
    return MatchConfigurationRB.builder().id(matchConfiguration.getId())
        .matchConfigurationName(matchConfiguration.getMatchConfigurationName())
        .serverId(matchConfiguration.getServerId())
        .projectId(matchConfiguration.getProjectId())
        .createdOnDate(matchConfiguration.getCreatedOnDate())
        .lastEditedDate(matchConfiguration.getLastEditedDate())
        .lastRunDate(matchConfiguration.getLastRunDate())
        .isUpload(matchConfiguration.isUpload())
        .evaluations(matchConfiguration.getEvaluations())
        .parameterUniverseName(matchConfiguration.getParameterUniverseName())
        .parameterUniverseHierarchy(matchConfiguration.getParameterUniverseHierarchy())
        .advancedEnabled(matchConfiguration.isAdvancedEnabled())
        .extendedValuesEnabled(matchConfiguration.isExtendedValuesEnabled()).build();
  }

  /**
   * Converts a REST bean back to a MatchConfiguration entity.
   *
   * @param matchConfigurationRB MatchConfigurationRB object
   *
   * @return MatchConfiguration entity
   */
  public static MatchConfiguration fromMatchConfigurationRB(MatchConfigurationRB matchConfigurationRB) {
    // Mirrors fromMatchConfiguration field for field; null input throws NullPointerException the
    // same way.
    return MatchConfiguration.builder()
        .id(matchConfigurationRB.getId())
        .matchConfigurationName(matchConfigurationRB.getMatchConfigurationName())
        .serverId(matchConfigurationRB.getServerId())
        .projectId(matchConfigurationRB.getProjectId())
        .createdOnDate(matchConfigurationRB.getCreatedOnDate())
        .lastEditedDate(matchConfigurationRB.getLastEditedDate())
        .lastRunDate(matchConfigurationRB.getLastRunDate())
        .isUpload(matchConfigurationRB.isUpload())
        .evaluations(matchConfigurationRB.getEvaluations())
        .parameterUniverseName(matchConfigurationRB.getParameterUniverseName())
        .parameterUniverseHierarchy(matchConfigurationRB.getParameterUniverseHierarchy())
        .advancedEnabled(matchConfigurationRB.isAdvancedEnabled())
        .extendedValuesEnabled(matchConfigurationRB.isExtendedValuesEnabled()).build();
  }
}
