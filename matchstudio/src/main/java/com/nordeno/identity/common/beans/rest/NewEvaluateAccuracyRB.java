package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.util.ProjectResource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A request body for a new Evaluate Accuracy request.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class NewEvaluateAccuracyRB implements ProjectResource {

  Long fileId;

  Long configurationId;

  Long projectId;

  /**
   * Reports projectId, not fileId or configurationId, so the request is identified by its project;
   * it is null when projectId is unset.
   */
  @Override
  public Long getResourceIdentifier() {
    return projectId;
  }

  @Override
  public ResourceType getResourceType() {
    return ResourceType.NEW_EVALUATE_ACCURACY;
  }

  /**
   * Converts to an EvaluateAccuracyRB.
   *
   * @param newEvaluateAccuracyRB the NewEvaluateAccuracyRB instance
   *
   * @return the EvaluateAccuracyRB instance
   */
  public static EvaluateAccuracyRB toEvaluateAccuracyRB(NewEvaluateAccuracyRB newEvaluateAccuracyRB) {
    // Only fileId, configurationId and projectId are set. A null argument throws
    // NullPointerException.
    return EvaluateAccuracyRB.builder()
        .fileId(newEvaluateAccuracyRB.getFileId())
        .configurationId(newEvaluateAccuracyRB.getConfigurationId())
        .projectId(newEvaluateAccuracyRB.getProjectId())
        .build();
  }
}
