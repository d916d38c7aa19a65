/*
 * Holds the state of one batch search job: its upload and completion times, status, the uploaded
 * file and its detected header, mappings, the index and match configuration it uses, thresholds
 * and row counters. Lombok generates the getters, setters, equals, hashCode, toString, a no-args
 * constructor, an all-args constructor and a builder, so the class has no logic of its own.
 */
package com.nordeno.identity.common.model;

import com.nordeno.identity.common.enums.EvaluateStatusEnum;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tracks Batch Search Jobs
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BatchSearchJob {

    private Long id;
    private ZonedDateTime uploadTime;
    private ZonedDateTime completedDate;
    private EvaluateStatusEnum status;
    private String batchSearchJobId;
    private List<String> detectedHeader;
    /**
     * Starts as an empty map when created through the no-args constructor, so entries can be added
     * there without a null check.
     */
    private Map<String, Long> mappings = new HashMap<>();
    private BatchNameTypeMapping nameTypeMapping;

    private Path filePath;
    private String originalFileName;

    private Long indexId;

    private String batchSearchDocumentId;
    private String batchSearchResultDocumentId;

    private int recordsProcessed;
    private int totalRecords;
    private int windowSize;
    private int resultSize;

    private double matchThreshold;
    private double displayThreshold;
    private Long matchConfigurationId;

    private String ingestRecordFailuresDocId;

    private int totalRows;
    private int ingestedRows;

    /**
     * Indicates if processing was stopped because the search limit was reached
     */
    private boolean notFullyProcessedSearchLimitReached;

    /**
     * Default score to use when no score is present
     */
    private double scoreIfNull;

    /**
     * Whether the job is kept permanently
     */
    private boolean isPermanent;

}
