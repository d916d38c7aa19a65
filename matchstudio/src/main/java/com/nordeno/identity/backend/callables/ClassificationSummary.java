/*
 * Builds confusion-matrix counts in a two-level map, from entity type to threshold to
 * ClassificationCounter. add finds or creates the counter for a pair and raises one of its four
 * tallies. calculateAccuracy turns each pair into an EvaluateAccuracyScore with precision, recall
 * and F1. No method is synchronized, so one instance should be filled by one thread. Output order
 * follows HashMap iteration and is unspecified.
 */
package com.nordeno.identity.backend.callables;

import com.nordeno.identity.common.enums.AccuracyClassificationEnum;
import com.nordeno.identity.common.enums.EntityTypeResponseEnum;
import com.nordeno.identity.common.model.EvaluateAccuracyScore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses maps to store all of the classification items.
 */
public class ClassificationSummary {
    /**
     * Threshold keys are matched with Double equality, so 0.5 and 0.50 share a counter, but values
     * that differ in the last bit get separate counters.
     */
    private final Map<EntityTypeResponseEnum, Map<Double, ClassificationCounter>> summary = new HashMap<>();

    /**
     * Adds a classification into the map.
     *
     * @param entityType the type of result
     * @param threshold the threshold
     * @param classification the classification type
     */
    public void add(final EntityTypeResponseEnum entityType, final Double threshold, final AccuracyClassificationEnum classification) {
        // A fresh counter is made on every call but is kept only when the pair has no counter yet;
        // otherwise the stored one replaces it.
        ClassificationCounter classificationCounter = new ClassificationCounter();

        if (summary.containsKey(entityType)) {
            Map<Double, ClassificationCounter> classificationMap = summary.get(entityType);
            if (classificationMap.containsKey(threshold)) {
                classificationCounter = classificationMap.get(threshold);
            } else {
                classificationMap.put(threshold, classificationCounter);
            }
        } else {
            Map<Double, ClassificationCounter> classificationMap = new HashMap<>();
            classificationMap.put(threshold, classificationCounter);
            summary.put(entityType, classificationMap);
        }

        // A classification outside these four, such as null, still creates the pair's counter but
        // raises no tally, so that pair reports all zeros.
        if (classification == AccuracyClassificationEnum.TRUE_POSITIVE) {
            classificationCounter.addTruePositive();
        } else if (classification == AccuracyClassificationEnum.TRUE_NEGATIVE) {
            classificationCounter.addTrueNegative();
        } else if (classification == AccuracyClassificationEnum.FALSE_POSITIVE) {
            classificationCounter.addFalsePositive();
        } else if (classification == AccuracyClassificationEnum.FALSE_NEGATIVE) {
            classificationCounter.addFalseNegative();
        }
    }

    /**
     * Calculates accuracy scores on the list of classifications contained in the class.
     *
     * @return list of accuracy scores in the class
     */
    public List<EvaluateAccuracyScore> calculateAccuracy() {
        List<EvaluateAccuracyScore> accuracyScores = new ArrayList<>();
        for (EntityTypeResponseEnum entityKey : summary.keySet()) {
            Map<Double, ClassificationCounter> classificationMap = summary.get(entityKey);
            for (Double thresholdKey : classificationMap.keySet()) {
                EvaluateAccuracyScore evaluateAccuracyScore = EvaluateAccuracyScore.builder()
                        .entityType(entityKey)
                        .build();
                ClassificationCounter classificationCounter = classificationMap.get(thresholdKey);
                evaluateAccuracyScore.setThreshold(thresholdKey);
                evaluateAccuracyScore.setTotalTruePositive(classificationCounter.getTruePositive());
                evaluateAccuracyScore.setTotalFalsePositive(classificationCounter.getFalsePositive());
                evaluateAccuracyScore.setTotalTrueNegative(classificationCounter.getTrueNegative());
                evaluateAccuracyScore.setTotalFalseNegative(classificationCounter.getFalseNegative());
                // The cast forces floating division: with TP 8 and FP 2 this gives 8 / 10 = 0.8;
                // with TP and FP both 0 it gives 0/0 = NaN.
                double precision = evaluateAccuracyScore.getTotalTruePositive() / ((double) evaluateAccuracyScore.getTotalTruePositive() + (double) evaluateAccuracyScore.getTotalFalsePositive());
                evaluateAccuracyScore.setPrecision(precision);
                // Recall is TP / (TP + FN): with TP 8 and FN 8 this is 0.5; it is NaN when TP and
                // FN are both 0.
                double recall = evaluateAccuracyScore.getTotalTruePositive() / ((double) evaluateAccuracyScore.getTotalTruePositive() + (double) evaluateAccuracyScore.getTotalFalseNegative());
                evaluateAccuracyScore.setRecall(recall);
                // F1 is the harmonic mean of the two: 2 × (0.8 × 0.5) / 1.3 ≈ 0.615; when TP is 0
                // but FP and FN are not, precision and recall are both 0 and F1 becomes NaN.
                double f1Score = 2 * ((evaluateAccuracyScore.getPrecision() * evaluateAccuracyScore.getRecall()) / (evaluateAccuracyScore.getPrecision() + evaluateAccuracyScore.getRecall()));
                evaluateAccuracyScore.setF1Score(f1Score);
                accuracyScores.add(evaluateAccuracyScore);
            }
        }
        // One score per entity type and threshold pair; empty if add was never called.
        return accuracyScores;
    }
}
