/*
 * Builds a flat view of one ingest job item, either from its REST bean or from the model class.
 * Both factories copy the identity, dates, status, file name, job id and progress counts. They
 * differ in where the row count comes from and in how the id is obtained.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.model.IngestJobItem;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EvaluateAccuracyIngestJobItemRB {
    String id;
    ZonedDateTime ingestDate;
    ZonedDateTime completedDate;
    IngestStatusEnum status;
    String fileName;
    String ingestJobId;
    int numOfRows;
    int evaluations;
    int recordsProcessed;
    int totalRecords;

    /**
     * The row count is the reference count from the bean's statistics, read as a field, so
     * statistics must be non-null.
     */
    public static EvaluateAccuracyIngestJobItemRB fromIngestJobItemRB(IngestJobItemRB jobItem) {
        return EvaluateAccuracyIngestJobItemRB.builder()
                .id(jobItem.getId())
                .ingestDate(jobItem.getIngestDate())
                .completedDate(jobItem.getCompletedDate())
                .status(jobItem.getStatus())
                .fileName(jobItem.getFileName())
                .numOfRows(jobItem.statistics.getReferenceCount())
                .ingestJobId(jobItem.getIngestJobId())
                .recordsProcessed(jobItem.getRecordsProcessed())
                .totalRecords(jobItem.getTotalRecords())
                .build();
    }

    /**
     * The model's id is turned into text with String.valueOf, and the row count is taken from its
     * number of new records.
     */
    public static EvaluateAccuracyIngestJobItemRB fromIngestJobItem(IngestJobItem jobItem) {
        return EvaluateAccuracyIngestJobItemRB.builder()
                .id(String.valueOf(jobItem.getId()))
                .ingestDate(jobItem.getIngestDate())
                .completedDate(jobItem.getCompletedDate())
                .status(jobItem.getStatus())
                .fileName(jobItem.getFileName())
                .numOfRows(jobItem.getNumNew())
                .ingestJobId(jobItem.getJobId())
                .recordsProcessed(jobItem.getRecordsProcessed())
                .totalRecords(jobItem.getTotalRecords())
                .build();
    }
}
