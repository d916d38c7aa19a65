/*
 * Carries a batch search job through the REST layer as a Lombok data bean and converts it to and
 * from the BatchSearchJob model. fromBatchSearchJob builds the bean from a model plus a separately
 * supplied list of ingest failures. fromBatchSearchJobRB goes the other way, leaving that list
 * behind and carrying over only its document id. As a ProjectResource, the bean reports its
 * numeric id and the batch search resource type.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordeno.identity.common.beans.IngestRecordFailure;
import com.nordeno.identity.common.enums.EvaluateStatusEnum;
import com.nordeno.identity.common.model.BatchNameTypeMapping;
import com.nordeno.identity.common.model.BatchSearchJob;
import com.nordeno.identity.common.util.ProjectResource;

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
 * Lombok generates accessors, equals, hashCode, toString, both constructors and the builder. The
 * fields carry no access modifier, so they are package-private, and callers outside the package go
 * through the generated getters and setters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BatchSearchJobRB implements ProjectResource {
    Long id;
    ZonedDateTime uploadTime;
    ZonedDateTime completedDate;
    EvaluateStatusEnum status;
    String batchSearchJobId;
    List<String> detectedHeader;
    Map<String, Long> mappings = new HashMap<>();
    BatchNameTypeMapping nameTypeMapping;
    Path filePath;
    String originalFileName;
    Long indexId;
    String batchSearchDocumentId;
    String batchSearchResultDocumentId;
    int recordsProcessed;
    int totalRecords;
    int windowSize;
    int resultSize;
    double matchThreshold;
    double displayThreshold;
    Long matchConfigurationId;
    String ingestRecordFailuresDocId;
    /**
     * Filled only by fromBatchSearchJob from its second argument. fromBatchSearchJobRB does not
     * pass it on, so the failures reach the model only through ingestRecordFailuresDocId.
     */
    List<IngestRecordFailure> ingestRecordFailures;
    int totalRows;
    int ingestedRows;
    boolean notFullyProcessedSearchLimitReached;
    double scoreIfNull;
    /**
     * Lombok names the accessors isPermanent() and setPermanent(). JSON output uses the key
     * "permanent", while input accepts both "permanent" and "isPermanent".
     */
    @JsonProperty("permanent")
    @JsonAlias("isPermanent")
    boolean isPermanent;

    /**
     * Uses the numeric id rather than the batchSearchJobId string.
     */
    @Override
    public Long getResourceIdentifier() {
        return this.id;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.BATCH_SEARCH;
    }

    /**
     * Copies every model field one to one, except the failures, which come from the caller's list
     * instead. A null batchSearchJob throws a NullPointerException on the first getter.
     */
    public static BatchSearchJobRB fromBatchSearchJob(BatchSearchJob batchSearchJob, List<IngestRecordFailure> ingestRecordFailures) {
        return BatchSearchJobRB.builder()
                .id(batchSearchJob.getId())
                .batchSearchJobId(batchSearchJob.getBatchSearchJobId())
                .uploadTime(batchSearchJob.getUploadTime())
                .completedDate(batchSearchJob.getCompletedDate())
                .status(batchSearchJob.getStatus())
                .detectedHeader(batchSearchJob.getDetectedHeader())
                .mappings(batchSearchJob.getMappings())
                .nameTypeMapping(batchSearchJob.getNameTypeMapping())
                .filePath(batchSearchJob.getFilePath())
                .originalFileName(batchSearchJob.getOriginalFileName())
                .indexId(batchSearchJob.getIndexId())
                .batchSearchDocumentId(batchSearchJob.getBatchSearchDocumentId())
                .batchSearchResultDocumentId(batchSearchJob.getBatchSearchResultDocumentId())
                .recordsProcessed(batchSearchJob.getRecordsProcessed())
                .totalRecords(batchSearchJob.getTotalRecords())
                .windowSize(batchSearchJob.getWindowSize())
                .resultSize(batchSearchJob.getResultSize())
                .matchThreshold(batchSearchJob.getMatchThreshold())
                .displayThreshold(batchSearchJob.getDisplayThreshold())
                .matchConfigurationId(batchSearchJob.getMatchConfigurationId())
                .ingestRecordFailuresDocId(batchSearchJob.getIngestRecordFailuresDocId())
                .ingestRecordFailures(ingestRecordFailures)
                .totalRows(batchSearchJob.getTotalRows())
                .ingestedRows(batchSearchJob.getIngestedRows())
                .notFullyProcessedSearchLimitReached(batchSearchJob.isNotFullyProcessedSearchLimitReached())
                .scoreIfNull(batchSearchJob.getScoreIfNull())
                .isPermanent(batchSearchJob.isPermanent())
                .build();
    }

    /**
     * Changes the bean's own name type mapping as a side effect before building the model. The
     * same mapping object then ends up in both the bean and the model.
     */
    public static BatchSearchJob fromBatchSearchJobRB(BatchSearchJobRB batchSearchJobRB) {
        BatchNameTypeMapping nameTypeMapping = batchSearchJobRB.getNameTypeMapping();
        // The check skips jobs without a name type mapping. A non-null mapping gets the bean's id
        // even when that id is null.
        if (nameTypeMapping != null) {
            nameTypeMapping.setBatchJobId(batchSearchJobRB.getId());
        }
        // Uses the same field order as fromBatchSearchJob. The only difference is that
        // ingestRecordFailures is absent, because the model builder is given only the document id.
        return BatchSearchJob.builder()
                .id(batchSearchJobRB.getId())
                .batchSearchJobId(batchSearchJobRB.getBatchSearchJobId())
                .uploadTime(batchSearchJobRB.getUploadTime())
                .completedDate(batchSearchJobRB.getCompletedDate())
                .status(batchSearchJobRB.getStatus())
                .detectedHeader(batchSearchJobRB.getDetectedHeader())
                .mappings(batchSearchJobRB.getMappings())
                .nameTypeMapping(batchSearchJobRB.getNameTypeMapping())
                .filePath(batchSearchJobRB.getFilePath())
                .originalFileName(batchSearchJobRB.getOriginalFileName())
                .indexId(batchSearchJobRB.getIndexId())
                .batchSearchDocumentId(batchSearchJobRB.getBatchSearchDocumentId())
                .batchSearchResultDocumentId(batchSearchJobRB.getBatchSearchResultDocumentId())
                .recordsProcessed(batchSearchJobRB.getRecordsProcessed())
                .totalRecords(batchSearchJobRB.getTotalRecords())
                .windowSize(batchSearchJobRB.getWindowSize())
                .resultSize(batchSearchJobRB.getResultSize())
                .matchThreshold(batchSearchJobRB.getMatchThreshold())
                .displayThreshold(batchSearchJobRB.getDisplayThreshold())
                .matchConfigurationId(batchSearchJobRB.getMatchConfigurationId())
                .ingestRecordFailuresDocId(batchSearchJobRB.getIngestRecordFailuresDocId())
                .totalRows(batchSearchJobRB.getTotalRows())
                .ingestedRows(batchSearchJobRB.getIngestedRows())
                .notFullyProcessedSearchLimitReached(batchSearchJobRB.isNotFullyProcessedSearchLimitReached())
                .scoreIfNull(batchSearchJobRB.getScoreIfNull())
                .isPermanent(batchSearchJobRB.isPermanent())
                .build();
    }
}
