package com.nordeno.identity.backend.callables;

import lombok.Getter;

/**
 * Keeps count of all the classifications added to the class helping us to calculate their totals.
 */
@Getter
public class ClassificationCounter {

    int truePositive;
    int trueNegative;
    int falsePositive;
    int falseNegative;

    /**
     * Add a true positive classification.
     */
    public void addTruePositive() {
        ++truePositive;
    }

    /**
     * Add a true negative classification.
     */
    public void addTrueNegative() {
        ++trueNegative;
    }

    /**
     * Add a false positive classification.
     */
    public void addFalsePositive() {
        ++falsePositive;
    }

    /**
     * Add a false negative classification.
     */
    public void addFalseNegative() {
        ++falseNegative;
    }
}
