/*
 * Carries an ingest job item through the REST layer and converts it to and from the IngestJobItem
 * model. Lombok generates the accessors, the constructors and the builder that both conversion
 * methods use. fromIngestJobItem copies the model's fields one to one and groups its four entity
 * counts into a nested statistics bean; toIngestJobItem reverses this. Jackson writes the four
 * boolean flags under names without the is prefix but still accepts the prefixed names on input.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordeno.identity.common.beans.IngestRecordFailure;
import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.model.IngestJobItem;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class IngestJobItemRB {
    /**
     * Held as text even though the model uses a number: toIngestJobItem parses it with
     * Long.parseLong, so "42" becomes 42L, while a null or non-numeric value such as "abc" throws
     * NumberFormatException.
     */
    String id;
    ZonedDateTime ingestDate;
    ZonedDateTime completedDate;
    IngestStatusEnum status;
    IngestJobItemStatsRB statistics;
    String documentType;
    String documentId;
    List<String> header;
    String fileName;
    String ingestJobId;
    Long indexId;
    Long serverId;
    Long projectId;
    /**
     * A separate count from totalRecords and recordsProcessed; each of the three is copied
     * unchanged in both directions.
     */
    int totalRows;
    /**
     * Written to JSON as authoritative, while incoming JSON may use either authoritative or
     * isAuthoritative; the evaluate, index and scheduledRun flags follow the same pattern.
     */
    @JsonProperty("authoritative")
    @JsonAlias("isAuthoritative")
    boolean isAuthoritative;
    @JsonProperty("evaluate")
    @JsonAlias("isEvaluate")
    boolean isEvaluate;
    @JsonProperty("index")
    @JsonAlias("isIndex")
    boolean isIndex;
    List<IngestRecordFailure> ingestRecordFailures;
    int recordsProcessed;
    int totalRecords;
    @JsonProperty("scheduledRun")
    @JsonAlias("isScheduledRun")
    boolean isScheduledRun;

    public static IngestJobItemRB fromIngestJobItem(IngestJobItem ingestJobItem) {
        // Several fields are renamed in this mapping: documentType, documentId, header and
        // ingestJobId take their values from docType, docId, detectedHeader and jobId.
        IngestJobItemRBBuilder builder = IngestJobItemRB.builder()
                .id(Long.toString(ingestJobItem.getId()))
                .ingestDate(ingestJobItem.getIngestDate())
                .completedDate(ingestJobItem.getCompletedDate())
                .status(ingestJobItem.getStatus())
                .documentType(ingestJobItem.getDocType())
                .documentId(ingestJobItem.getDocId())
                .header(ingestJobItem.getDetectedHeader())
                .fileName(ingestJobItem.getFileName())
                .ingestJobId(ingestJobItem.getJobId())
                .indexId(ingestJobItem.getIndexId())
                .serverId(ingestJobItem.getServerId())
                .projectId(ingestJobItem.getProjectId())
                .totalRows(ingestJobItem.getTotalRows())
                .ingestRecordFailures(ingestJobItem.getIngestRecordFailures())
                .isAuthoritative(ingestJobItem.isAuthoritative())
                .isEvaluate(ingestJobItem.isEvaluate())
                .isIndex(ingestJobItem.isIndex())
                .totalRecords(ingestJobItem.getTotalRecords())
                .recordsProcessed(ingestJobItem.getRecordsProcessed())
                .isScheduledRun(ingestJobItem.isScheduledRun());
        // The four counts are read from the model as numEntities, numLinked, numNew and
        // numDuplicate and stored as referenceCount, linkedCount, newCount and duplicateCount. A
        // statistics object is attached on every call, so beans made here never have null
        // statistics.
        builder.statistics(IngestJobItemStatsRB.builder()
                .referenceCount(ingestJobItem.getNumEntities())
                .linkedCount(ingestJobItem.getNumLinked())
                .newCount(ingestJobItem.getNumNew())
                .duplicateCount(ingestJobItem.getNumDuplicate())
                .build());
        return builder.build();
    }

    public IngestJobItem toIngestJobItem() {
        IngestJobItem.IngestJobItemBuilder builder = IngestJobItem.builder()
                .id(Long.parseLong(this.id))
                .ingestDate(this.ingestDate)
                .completedDate(this.completedDate)
                .status(this.status)
                .docType(this.documentType)
                .docId(this.documentId)
                .detectedHeader(this.header)
                .fileName(this.fileName)
                .jobId(this.ingestJobId)
                .indexId(this.indexId)
                .serverId(this.serverId)
                .projectId(this.projectId)
                .totalRows(this.totalRows)
                .ingestRecordFailures(this.ingestRecordFailures)
                .isAuthoritative(this.isAuthoritative)
                .isEvaluate(this.isEvaluate)
                .isIndex(this.isIndex)
                .recordsProcessed(this.recordsProcessed)
                .totalRecords(this.totalRecords)
                .isScheduledRun(this.isScheduledRun);
        // Incoming beans may lack statistics. In that case the four entity counts are never set
        // and keep whatever default the IngestJobItem builder gives them.
        if (this.statistics != null) {
            builder
                    .numEntities(statistics.getReferenceCount())
                    .numLinked(statistics.getLinkedCount())
                    .numNew(statistics.getNewCount())
                    .numDuplicate(statistics.getDuplicateCount())
                    .build();
        }
        // The statistics setters above act on this same builder, so any copied counts are part of
        // the item built here.
        return builder.build();
    }
}
