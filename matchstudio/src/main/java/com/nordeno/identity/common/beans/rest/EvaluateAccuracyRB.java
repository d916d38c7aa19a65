/*
 * A REST-facing bean that mirrors an accuracy-evaluation model and converts in both directions
 * with Lombok builders. fromEvaluateAccuracy copies every scalar field and turns each score into
 * an EvaluateAccuracyScoreRB. fromEvaluateAccuracyRB copies the same scalar fields back but does
 * not set accuracy scores on the model.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.EvaluateStatusEnum;
import com.nordeno.identity.common.model.EvaluateAccuracy;
import com.nordeno.identity.common.util.ProjectResource;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals/hashCode, both constructors and the builder that the
 * converters below rely on.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluateAccuracyRB implements ProjectResource {

    Long id;
    Long fileId;
    String fileName;
    Long configurationId;
    String configurationName;
    ZonedDateTime evalDate;
    EvaluateStatusEnum status;
    /**
     * recordsProcessed and totalRecords are primitives, so the no-arg constructor leaves them at 0
     * rather than null.
     */
    int recordsProcessed;
    int totalRecords;
    String evaluationId;
    Long serverId;

    Long projectId;

    List<EvaluateAccuracyScoreRB> accuracyScores;

    /**
     * The bean identifies itself as a project resource by its own id, which is null until set.
     */
    @Override
    public Long getResourceIdentifier() {
        return id;
    }

    /**
     * The resource type is fixed here for every instance, whatever its field values.
     */
    @Override
    public ResourceType getResourceType() {
        return ResourceType.EVALUATE_ACCURACY;
    }

    public static EvaluateAccuracyRB fromEvaluateAccuracy(EvaluateAccuracy evaluateAccuracy) {
        EvaluateAccuracyRBBuilder response = EvaluateAccuracyRB.builder()
                .id(evaluateAccuracy.getId())
                .fileId(evaluateAccuracy.getFileId())
                .fileName(evaluateAccuracy.getFileName())
                .configurationId(evaluateAccuracy.getConfigurationId())
                .configurationName(evaluateAccuracy.getConfigurationName())
                .evalDate(evaluateAccuracy.getEvalDate())
                .status(evaluateAccuracy.getStatus())
                .recordsProcessed(evaluateAccuracy.getRecordsProcessed())
                .totalRecords(evaluateAccuracy.getTotalRecords())
                .evaluationId(evaluateAccuracy.getEvaluationId())
                .serverId(evaluateAccuracy.getServerId())
                .projectId(evaluateAccuracy.getProjectId());

        // A null score list and an empty one are treated alike: the builder field is never set, so
        // accuracyScores stays null in the result instead of becoming an empty list.
        if (evaluateAccuracy.getAccuracyScores() != null && !evaluateAccuracy.getAccuracyScores().isEmpty()) {
            List<EvaluateAccuracyScoreRB> scores = new ArrayList<>();
            // Each score is converted through its own factory into a new list, so the bean does
            // not hold the model's collection.
            evaluateAccuracy.getAccuracyScores().forEach(score -> scores.add(EvaluateAccuracyScoreRB.fromEvaluateAccuracyScore(score)));
            response.accuracyScores(scores);
        }

        return response.build();
    }

    public static EvaluateAccuracy fromEvaluateAccuracyRB(EvaluateAccuracyRB evaluateAccuracyRB) {
        return EvaluateAccuracy.builder()
                .id(evaluateAccuracyRB.getId())
                .fileId(evaluateAccuracyRB.getFileId())
                .fileName(evaluateAccuracyRB.getFileName())
                .configurationId(evaluateAccuracyRB.getConfigurationId())
                .configurationName(evaluateAccuracyRB.getConfigurationName())
                .evalDate(evaluateAccuracyRB.getEvalDate())
                .status(evaluateAccuracyRB.getStatus())
                .recordsProcessed(evaluateAccuracyRB.getRecordsProcessed())
                .totalRecords(evaluateAccuracyRB.getTotalRecords())
                .evaluationId(evaluateAccuracyRB.getEvaluationId())
                .serverId(evaluateAccuracyRB.getServerId())
                .projectId(evaluateAccuracyRB.getProjectId())
                .build();
    }
}
