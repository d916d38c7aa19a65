package com.nordeno.identity.common.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Accuracy classification of a file item by RNI score, with per-threshold classification items.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EvaluateAccuracyClassification {
    private Long id;
    /**
     * Float, while item thresholds are double: 0.7f widens to 0.699999988, which is below a 0.7
     * threshold.
     */
    private float rniScore;
    /**
     * Boxed, so null when unset.
     */
    private Long fileItemId;
    private List<EvaluateAccuracyClassificationItem> classificationItems;
}
