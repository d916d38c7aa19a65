/*
 * Carries accuracy evaluation results between the REST layer and the EvaluateAccuracyScore model:
 * the four confusion-matrix counts, the threshold and the precision, recall and F1 scores. Two
 * static methods convert in each direction and copy every numeric field unchanged. Only the entity
 * type changes form, travelling as a name string here and as an EntityTypeResponseEnum value in
 * the model.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.EntityTypeResponseEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.EvaluateAccuracyScore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the no-arg and all-args constructors, accessors, equals/hashCode/toString and
 * the builder that both converters use.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class EvaluateAccuracyScoreRB {
    /**
     * Holds the entity type's name, which must be one EntityTypeResponseEnum can resolve or the
     * reverse conversion fails.
     */
    String entityType;
    int totalTruePositive;
    int totalFalsePositive;
    int totalTrueNegative;
    int totalFalseNegative;
    double threshold;
    /**
     * Precision, recall and F1 are passed through as given and are not recomputed from the counts.
     */
    double precision;
    double recall;
    double f1Score;

    /**
     * Throws a NullPointerException if the argument or its entity type is null.
     */
    public static EvaluateAccuracyScoreRB fromEvaluateAccuracyScore(EvaluateAccuracyScore evaluateAccuracyScore) {
        return EvaluateAccuracyScoreRB.builder()
                        .entityType(evaluateAccuracyScore.getEntityType().getName())
                        .totalTruePositive(evaluateAccuracyScore.getTotalTruePositive())
                        .totalFalsePositive(evaluateAccuracyScore.getTotalFalsePositive())
                        .totalTrueNegative(evaluateAccuracyScore.getTotalTrueNegative())
                        .totalFalseNegative(evaluateAccuracyScore.getTotalFalseNegative())
                        .threshold(evaluateAccuracyScore.getThreshold())
                        .precision(evaluateAccuracyScore.getPrecision())
                        .recall(evaluateAccuracyScore.getRecall())
                        .f1Score(evaluateAccuracyScore.getF1Score())
                        .build();
    }

    public static EvaluateAccuracyScore fromEvaluateAccuracyScoreRB(EvaluateAccuracyScoreRB evaluateAccuracyScoreRB)
                                                                                         throws IdentityException {
        // When the name lookup yields no entity type, an IdentityException is thrown before build,
        // so no model is returned.
        return EvaluateAccuracyScore.builder()
                        .entityType(EntityTypeResponseEnum.getEntityTypeByName(evaluateAccuracyScoreRB.getEntityType())
                                        .orElseThrow(IdentityException::new))
                        .totalTruePositive(evaluateAccuracyScoreRB.getTotalTruePositive())
                        .totalFalsePositive(evaluateAccuracyScoreRB.getTotalFalsePositive())
                        .totalTrueNegative(evaluateAccuracyScoreRB.getTotalTrueNegative())
                        .totalFalseNegative(evaluateAccuracyScoreRB.getTotalFalseNegative())
                        .threshold(evaluateAccuracyScoreRB.getThreshold())
                        .precision(evaluateAccuracyScoreRB.getPrecision())
                        .recall(evaluateAccuracyScoreRB.getRecall())
                        .f1Score(evaluateAccuracyScoreRB.getF1Score())
                        .build();
    }
}
