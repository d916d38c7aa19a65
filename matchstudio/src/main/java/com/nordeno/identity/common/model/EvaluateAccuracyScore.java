/*
 * Holds one entity type's evaluation result: true/false positive and negative counts at a
 * threshold with precision, recall and F1; Lombok generates accessors, equality, builder and
 * constructors.
 */
package com.nordeno.identity.common.model;

import com.nordeno.identity.common.enums.EntityTypeResponseEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluateAccuracyScore {

    private EntityTypeResponseEnum entityType;

    private int totalTruePositive;

    private int totalFalsePositive;

    private int totalTrueNegative;

    private int totalFalseNegative;

    private double threshold;

    /**
     * Stored as given; nothing here derives these from the counts.
     */
    private double precision;

    private double recall;

    private double f1Score;
}
