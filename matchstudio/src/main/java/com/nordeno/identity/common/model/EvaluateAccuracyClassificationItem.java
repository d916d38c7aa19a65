/*
 * Pairs one threshold with the classification recorded for it; Lombok generates accessors,
 * equality, a builder and both constructors.
 */
package com.nordeno.identity.common.model;

import com.nordeno.identity.common.enums.AccuracyClassificationEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Accuracy classification at a given threshold.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EvaluateAccuracyClassificationItem {
    /**
     * Stored as a double, while the parent classification keeps its score as a float.
     */
    private double threshold;
    /**
     * Null when the builder or no-argument constructor leaves it unset.
     */
    private AccuracyClassificationEnum classification;
}
