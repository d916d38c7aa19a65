/*
 * Tallies an evaluation's classifications into a ClassificationSummary, keyed by entity type and
 * threshold, as a Callable that can be run on an executor. Each classification is matched by file
 * item id against the supplied file items. Its items are then added under that file item's entity
 * type. A classification whose file item cannot be found stops the whole call with
 * MatchStudioEvaluationErrorException, so no partial summary is returned.
 */
package com.nordeno.identity.backend.callables;

import com.nordeno.identity.common.enums.EntityTypeResponseEnum;
import com.nordeno.identity.common.exceptions.IdentityEvaluationNotFoundException;
import com.nordeno.identity.common.exceptions.MatchStudioEvaluationErrorException;
import com.nordeno.identity.common.model.EvaluateAccuracyClassification;
import com.nordeno.identity.common.model.EvaluateAccuracyClassificationItem;
import com.nordeno.identity.common.model.EvaluateAccuracyFileItems;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Callable for calculating the accuracy scores of an evaluation.
 */
public class AccuracyScoreTask implements Callable<ClassificationSummary> {

    private final List<EvaluateAccuracyFileItems> evaluateAccuracyFileItems;
    private final List<EvaluateAccuracyClassification> classifications;

    /**
     * Constructor.
     *
     * @param evaluateAccuracyFileItems fileItems
     * @param classifications           classifications
     */
    public AccuracyScoreTask(final List<EvaluateAccuracyFileItems> evaluateAccuracyFileItems, final List<EvaluateAccuracyClassification> classifications) {
        // These are read-only views of the caller's lists, not copies, so later changes by the
        // caller are still visible to this task.
        this.evaluateAccuracyFileItems = Collections.unmodifiableList(evaluateAccuracyFileItems);
        this.classifications = Collections.unmodifiableList(classifications);
    }

    /**
     * Calculate accuracy scores.
     *
     * @return accuracy scores.
     */
    @Override
    public ClassificationSummary call() {
        ClassificationSummary summary = new ClassificationSummary();
        for (EvaluateAccuracyClassification classification : classifications) {
            try {
                // A miss comes back as null rather than an exception and is turned into the error
                // thrown below.
                EvaluateAccuracyFileItems fileItem = getEvaluateFileItem(classification.getFileItemId());
                if (fileItem != null) {
                    for (EvaluateAccuracyClassificationItem classificationItem : classification.getClassificationItems()) {
                        // If the file item's entity type has no mapping, the item is silently
                        // skipped instead of failing the task.
                        EntityTypeResponseEnum.getEntityTypeByEnum(fileItem.getEntityType())
                                .ifPresent(typeResponseEnum ->
                                        summary.add(typeResponseEnum,
                                                classificationItem.getThreshold(),
                                                classificationItem.getClassification()));
                    }
                } else {
                    throw new MatchStudioEvaluationErrorException("Evaluation does not exist.");
                }
            } catch (IdentityEvaluationNotFoundException exception) {
                // The not-found case is rethrown as the same evaluation error as a missing file
                // item, with the cause kept.
                throw new MatchStudioEvaluationErrorException("Evaluation does not exist.", exception);
            }
        }
        return summary;
    }

    EvaluateAccuracyFileItems getEvaluateFileItem(final Long fileItemId) {
        // A linear scan on each lookup, so the cost grows with classifications times file items;
        // returns null when no item matches.
        return evaluateAccuracyFileItems.stream().filter(fileItems -> fileItems.getId() == fileItemId).findAny().orElse(null);
    }
}
