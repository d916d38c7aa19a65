/*
 * Converts between the persisted Index model and its REST form, and works out ingest progress
 * totals for the REST side. fromIndexWithoutJob copies the index's scalar fields and converts its
 * field mapping and default field lists one element at a time. fromIndex builds on that result,
 * adds record and row totals from the ingest job items, and attaches the jobs and scheduler.
 * fromIndexRB maps the REST form back to an Index. Both directions copy the scheduler id only when
 * an update is scheduled, and both leave a child list null when its source list is null or empty.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.enums.IndexCreationStatusEnum;
import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexDefaultField;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.common.util.ProjectResource;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the getters, setters, builder and both constructors; the conversion methods
 * below rely on the generated builder and setters.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class IndexRB implements ProjectResource {
    Long id;
    String indexName;
    String elasticIndexName;
    ZonedDateTime createdOnDate;
    int windowSize;
    int resultSize;
    double matchThreshold;
    double displayThreshold;
    Long matchConfigurationId;
    int numberOfShards;
    int numberOfReplicas;
    IndexCreationStatusEnum indexCreationStatus;
    Long serverId;
    Long projectId;
    String indexHealth;
    String indexStatus;
    String description;
    FileType fileType;
    String fileUrl;
    String delimiter;
    List<IndexRMSMappingFieldRB> fieldMappings;
    List<IndexDefaultFieldRB> defaultFields;
    List<IngestJobRB> ingestJobs;
    List<Map<String, Object>> previewRows;
    /**
     * Written to JSON as "permanent"; on input either "permanent" or "isPermanent" is accepted.
     */
    @JsonProperty("permanent")
    @JsonAlias("isPermanent")
    boolean isPermanent;
    /**
     * Written to JSON as "updateScheduled"; on input "isUpdateScheduled" is accepted as well.
     */
    @JsonProperty("updateScheduled")
    @JsonAlias("isUpdateScheduled")
    boolean isUpdateScheduled;
    /**
     * Left out of JSON when null; the converters fill it only for indexes with an update
     * scheduled.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    Long schedulerId;
    /**
     * These three totals stay at 0 unless fromIndex receives a non-empty job list.
     */
    int totalRecords;
    int recordsProcessed;
    int totalRows;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    IndexSchedulerRB indexScheduler;

    /**
     * The id is the identifier, so it may be null for an index that has not been saved yet.
     */
    @Override
    public Long getResourceIdentifier() {
        return id;
    }

    @Override
    public ProjectResource.ResourceType getResourceType() {
        return ProjectResource.ResourceType.INDEX;
    }

    /**
     * Builds the REST form without ingest data. The totals stay 0, and ingestJobs and
     * indexScheduler stay null.
     */
    public static IndexRB fromIndexWithoutJob(Index index) {
        IndexRB.IndexRBBuilder indexRBBuilder = IndexRB.builder()
                .id(index.getId())
                .indexName(index.getIndexName())
                .elasticIndexName(index.getElasticIndexName())
                .createdOnDate(index.getCreatedOnDate())
                .windowSize(index.getWindowSize())
                .resultSize(index.getResultSize())
                .matchThreshold(index.getMatchThreshold())
                .displayThreshold(index.getDisplayThreshold())
                .matchConfigurationId(index.getMatchConfigurationId())
                .numberOfShards(index.getNumberOfShards())
                .numberOfReplicas(index.getNumberOfReplicas())
                .indexCreationStatus(index.getIndexCreationStatus())
                .serverId(index.getServerId())
                .projectId(index.getProjectId())
                .indexHealth(index.getIndexHealth())
                .indexStatus(index.getIndexStatus())
                .description(index.getDescription())
                .fileType(index.getFileType())
                .fileUrl(index.getFileUrl())
                .delimiter(index.getDelimiter())
                .previewRows(index.getPreviewRows())
                .isPermanent(index.isPermanent())
                .isUpdateScheduled(index.isUpdateScheduled());

        if (index.isUpdateScheduled()) {
            indexRBBuilder.schedulerId(index.getSchedulerId());
        }

        // A null or empty source list leaves fieldMappings null rather than an empty list;
        // defaultFields below is handled the same way.
        if (index.getFieldMappings() != null && !index.getFieldMappings().isEmpty()) {
            var mappingFieldRBS = new ArrayList<IndexRMSMappingFieldRB>();
            index.getFieldMappings().forEach(fieldMapping ->
                    mappingFieldRBS.add(IndexRMSMappingFieldRB.fromIndexRMSMappingField(fieldMapping)));
            indexRBBuilder.fieldMappings(mappingFieldRBS);
        }

        if (index.getDefaultFields() != null && !index.getDefaultFields().isEmpty()) {
            var defaultFieldRBS = new ArrayList<IndexDefaultFieldRB>();
            index.getDefaultFields().forEach(indexDefaultField ->
                    defaultFieldRBS.add(IndexDefaultFieldRB.fromIndexDefaultField(indexDefaultField)));
            indexRBBuilder.defaultFields(defaultFieldRBS);
        }
        return indexRBBuilder.build();
    }

    /**
     * The jobs list may be null or empty, and then totals, recordsProcessed, totalRows and
     * ingestJobs keep the defaults from fromIndexWithoutJob. The indexScheduler argument is
     * ignored unless the index has an update scheduled.
     */
    public static IndexRB fromIndex(Index index, List<IngestJobRB> jobs, IndexSchedulerRB indexScheduler) {
        var indexRB = fromIndexWithoutJob(index);

        int totalRecords = 0;
        int recordsProcessed = 0;
        int totalRows = 0;
        if (jobs != null && !jobs.isEmpty()) {
            // Jobs with a null item list are skipped, so the totals come only from items that
            // exist.
            List<IngestJobItemRB> allItems = jobs.stream()
                    .filter(job -> job.getIngestJobItems() != null)
                    .flatMap(job -> job.getIngestJobItems().stream())
                    .toList();

            // Separate scheduled and non-scheduled
            List<IngestJobItemRB> nonScheduledItems = new ArrayList<>();
            List<IngestJobItemRB> successfulScheduledItems = new ArrayList<>();

            // Every non-scheduled item is kept, whatever its status. A scheduled item is kept only
            // if it is SUCCESSFUL; failed or pending scheduled runs never count.
            for (IngestJobItemRB item : allItems) {
                if (!item.isScheduledRun()) {
                    nonScheduledItems.add(item);
                } else {
                    if (item.getStatus() == IngestStatusEnum.SUCCESSFUL) {
                        successfulScheduledItems.add(item);
                    }
                }
            }

            // Most recent successful scheduled item
            IngestJobItemRB latestScheduled = successfulScheduledItems.stream()
                    .filter(i -> i.getCompletedDate() != null)
                    .max(Comparator.comparing(IngestJobItemRB::getCompletedDate))
                    .orElse(null);

            // Successful scheduled items with no completed date are left out of the max, so if
            // none has a date this takes the same path as having no scheduled runs at all.
            if (latestScheduled == null) {
                // No successful scheduled runs → sum all non-scheduled and sum the records and rows
                for (IngestJobItemRB item : nonScheduledItems) {
                    // Each item adds its total rows minus one. For example, two items with 101 and
                    // 51 total rows give totalRows 150, and an item reporting 0 rows takes one
                    // away.
                    var rows = item.getTotalRows() - 1;
                    totalRecords += item.getTotalRecords();
                    recordsProcessed += item.getRecordsProcessed();
                    totalRows += rows;
                }
            } else {
                // Add the data from the last successful scheduled job item

                totalRecords += latestScheduled.getTotalRecords();
                recordsProcessed += latestScheduled.getRecordsProcessed();
                // The latest scheduled run also adds its row count minus one, just as each
                // non-scheduled item does.
                totalRows += (latestScheduled.getTotalRows()) - 1;

                // Now add all non-scheduled jobs that happened after latest scheduled
                for (IngestJobItemRB item : nonScheduledItems) {
                    // isAfter is strict. If the latest scheduled run finished at T with 1000
                    // records, a manual run at T plus one minute with 200 records counts and one
                    // at T minus one minute with 500 does not, so totalRecords is 1200. Items with
                    // no completed date are ignored here too.
                    if (item.getCompletedDate() != null &&
                            item.getCompletedDate().isAfter(latestScheduled.getCompletedDate())) {
                        var rows = item.getTotalRows() - 1;
                        totalRecords += item.getTotalRecords();
                        recordsProcessed += item.getRecordsProcessed();
                        totalRows += rows;
                    }
                }
            }

            indexRB.setTotalRecords(totalRecords);
            indexRB.setRecordsProcessed(recordsProcessed);
            indexRB.setTotalRows(totalRows);
            // The jobs list is attached as passed in, not the filtered items.
            indexRB.setIngestJobs(jobs);
        }

        // The scheduler is attached only when an update is scheduled, and this does not depend on
        // whether any jobs were passed in.
        if (index.isUpdateScheduled()) {
            indexRB.setIndexScheduler(indexScheduler);
        }

        return indexRB;
    }

    /**
     * Reverse mapping. ingestJobs, indexScheduler and the three totals have no builder call here,
     * so they do not reach the Index.
     */
    public static Index fromIndexRB(IndexRB indexRB) {
        var response = Index.builder()
                .id(indexRB.getId())
                .indexName(indexRB.getIndexName())
                .elasticIndexName(indexRB.getElasticIndexName())
                .createdOnDate(indexRB.getCreatedOnDate())
                .windowSize(indexRB.getWindowSize())
                .resultSize(indexRB.getResultSize())
                .matchThreshold(indexRB.getMatchThreshold())
                .displayThreshold(indexRB.getDisplayThreshold())
                .matchConfigurationId(indexRB.getMatchConfigurationId())
                .numberOfShards(indexRB.getNumberOfShards())
                .numberOfReplicas(indexRB.getNumberOfReplicas())
                .indexCreationStatus(indexRB.indexCreationStatus)
                .serverId(indexRB.getServerId())
                .projectId(indexRB.getProjectId())
                .indexHealth(indexRB.getIndexHealth())
                .indexStatus(indexRB.getIndexStatus())
                .description(indexRB.getDescription())
                .fileType(indexRB.getFileType())
                .previewRows(indexRB.getPreviewRows())
                .fileUrl(indexRB.getFileUrl())
                .delimiter(indexRB.getDelimiter())
                .isPermanent(indexRB.isPermanent())
                .isUpdateScheduled(indexRB.isUpdateScheduled())
                .build();

        // As in the forward direction, schedulerId is copied only when an update is scheduled, so
        // a stale id on an unscheduled bean is dropped.
        if (indexRB.isUpdateScheduled()) {
            response.setSchedulerId(indexRB.getSchedulerId());
        }

        // As in the forward direction, an empty or null list leaves the Index's field mappings
        // unset rather than an empty list. Default fields below are handled the same way.
        if (indexRB.getFieldMappings() != null && !indexRB.getFieldMappings().isEmpty()) {
            var fields = new ArrayList<IndexRMSMappingField>();
            indexRB.getFieldMappings().forEach(field ->
                    fields.add(IndexRMSMappingFieldRB.fromIndexRMSMappingFieldRB(field)));
            response.setFieldMappings(fields);
        }

        if (indexRB.getDefaultFields() != null && !indexRB.getDefaultFields().isEmpty()) {
            var defaultFields = new ArrayList<IndexDefaultField>();
            indexRB.getDefaultFields().forEach(defaultField ->
                    defaultFields.add(IndexDefaultFieldRB.fromIndexDefaultFieldRB(defaultField)));
            response.setDefaultFields(defaultFields);
        }
        return response;
    }
}
