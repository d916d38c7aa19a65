/*
 * Produces one detail CSV as a string when run as a Callable. call parses the document text as a
 * JSON list of file items, then for each classification looks up the file item with the same id,
 * skipping it when absent or of another entity type, and writes the two names with their
 * languages, the entity type, a Y or N match flag, the score and one classification name per
 * threshold. With the filter flag, only items at the configured threshold give columns. The header
 * row comes from the first classification and is placed before all data rows.
 */
package com.nordeno.identity.backend.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordeno.identity.backend.utils.MathUtils;
import com.nordeno.identity.common.enums.AccuracyClassificationEnum;
import com.nordeno.identity.common.model.Document;
import com.nordeno.identity.common.model.EvaluateAccuracyClassification;
import com.nordeno.identity.common.model.EvaluateAccuracyClassificationItem;
import com.nordeno.identity.common.model.EvaluateAccuracyFileItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.springframework.util.StringUtils;

/**
 * Worker for generating the detail csv output based on items
 */
public class DetailDownloadTask extends CSVFileOperations implements Callable<String> {
    /**
     * Wraps rather than copies the caller's list, so later changes to that list still show
     * through.
     */
    private final List<EvaluateAccuracyClassification> classifications;
    private final boolean isFilter;
    private final double threshold;
    private final String entityType;
    private final Document document;
    private ObjectMapper mapper = new ObjectMapper();

    public DetailDownloadTask(List<EvaluateAccuracyClassification> classifications, boolean filter,
                              double threshold, String entityType, Document document) {
        this.classifications = Collections.unmodifiableList(classifications);
        this.isFilter = filter;
        this.threshold = threshold;
        this.entityType = entityType;
        this.document = document;
    }

    @Override
    public String call() throws Exception {
        StringBuilder result = new StringBuilder();
        // The whole document is parsed once per call and searched for every classification.
        List<EvaluateAccuracyFileItems> listOfEvaluateAccuracyFileItems = mapper.readValue(
            document.getDocumentText(), new TypeReference<List<EvaluateAccuracyFileItems>>() {});

        // Create list of records
        for (EvaluateAccuracyClassification classification : classifications) {
            List<String> records = new ArrayList();
            EvaluateAccuracyFileItems fileItems = getEvaluateFileItem(listOfEvaluateAccuracyFileItems,
                classification.getFileItemId());
            if (fileItems == null) {
                continue;
            }
            // A requested entity type leaves out the pairs of other types.
            if (entityType != null && !entityType.equals(fileItems.getEntityType().toString())) {
                continue;
            }
            records.add(fileItems.getFirstName());
            // A null or empty language becomes an empty field, while a null name is left to
            // generateCsvFileLine, which also writes an empty field.
            if (StringUtils.isEmpty(fileItems.getFirstLang())) {
                records.add("");
            } else {
                records.add(fileItems.getFirstLang());
            }

            records.add(fileItems.getSecondName());
            if (StringUtils.isEmpty(fileItems.getSecondLang())) {
                records.add("");
            } else {
                records.add(fileItems.getSecondLang());
            }

            records.add(fileItems.getEntityType().toString());
            records.add(fileItems.isMatch() ? "Y" : "N");
            records.add(String.valueOf(classification.getRniScore()));

            addRecordsForClassification(classification, records);
            result.append(generateCsvFileLine(records));
        }

        // The header goes in front after the loop, so it is written even when every row was
        // skipped; an empty classification list fails here on get(0). Threshold columns come from
        // the first classification alone, so rows line up with them when every classification has
        // the same thresholds.
        return generateCsvFileLine(getDetailHeaders(classifications.get(0))) + result;
    }

    private void addRecordsForClassification(EvaluateAccuracyClassification classification, List<String> records) {
        if (isFilter) {
            classification.getClassificationItems().forEach(classificationItem -> {
                // Thresholds are matched through MathUtils.equalsDouble rather than ==; each
                // matching item adds one column, in list order.
                if (MathUtils.equalsDouble(classificationItem.getThreshold(), threshold)) {
                    records.add(classificationItem.getClassification().getName());
                }
            });
        } else {
            // The TreeMap orders columns by ascending threshold, matching the sorted header; for
            // thresholds 0.8 then 0.5 the 0.5 classification is written first, and a repeated
            // threshold keeps the last item's classification.
            TreeMap<Double, AccuracyClassificationEnum> map = new TreeMap<>();
            for (EvaluateAccuracyClassificationItem classificationItem : classification.getClassificationItems()) {
                map.put(classificationItem.getThreshold(), classificationItem.getClassification());
            }

            for (AccuracyClassificationEnum classificationEnum : map.values()) {
                records.add(classificationEnum.getName());
            }
        }
    }

    private List<String> getDetailHeaders(EvaluateAccuracyClassification classification) {
        List<String> headers = new ArrayList<>();
        headers.add("NAME1");
        headers.add("NAME1_LANG");
        headers.add("NAME2");
        headers.add("NAME2_LANG");
        headers.add("ENTITY_TYPE");
        headers.add("MATCH");
        headers.add("MATCH_SCORE");

        List<EvaluateAccuracyClassificationItem> classificationItems = classification.getClassificationItems();

        // Sorted and deduplicated, so items at 0.5, 0.8 and 0.5 give headers T=0.5 then T=0.8.
        TreeSet<Double> thresholds = new TreeSet<>();
        if (isFilter) {
            classificationItems.forEach(classificationItem -> {
                if (MathUtils.equalsDouble(classificationItem.getThreshold(), threshold)) {
                    thresholds.add(classificationItem.getThreshold());
                }
            });
        } else {
            classificationItems.forEach(classificationItem -> {
                thresholds.add(classificationItem.getThreshold());
            });
        }

        thresholds.forEach(t -> {
            headers.add("T=" + t);
        });

        return headers;
    }

    private static EvaluateAccuracyFileItems getEvaluateFileItem(List<EvaluateAccuracyFileItems> list, Long id) {
        // Compares primitive longs, so a null id fails with NullPointerException; no match returns
        // null, which call treats as a skip.
        return list.stream().filter(evaluateAccuracyFileItems -> evaluateAccuracyFileItems.getId() == id.longValue()).findAny().orElse(null);
    }
}
