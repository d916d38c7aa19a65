/*
 * Indexes a batch of rows into Elasticsearch or OpenSearch through the bulk API and records a
 * failure for each row that could not be indexed. submit resolves the target index name and
 * configures a BulkRequestBuilder with an action limit, a byte limit and a callback that posts
 * each batch to /_bulk. It then turns each non-empty row into a document with the helper for the
 * server type and adds it to the builder. Empty rows and rows whose document cannot be built are
 * recorded as failures and never sent. The callback and the main loop append to the same
 * failureList, which is returned in a new instance after finishUp.
 */
package com.nordeno.identity.data.actions.documents;

import com.nordeno.identity.common.beans.IngestRecordFailure;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.exceptions.IdentityIngestException;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.common.model.IndexScheduler;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.util.ElasticsearchClient;
import com.nordeno.identity.common.util.OpenSearchClient;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.BulkResponseMS;
import com.nordeno.identity.data.actions.types.IndexResultMS;
import com.nordeno.identity.data.entities.IngestJobItemEntity;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;
import org.json.JSONObject;

@Data
@Slf4j
public final class CreateBulkDocumentsAction {
    /**
     * These are the limits handed to BulkRequestBuilder: 10000 actions per batch and a 5 MB body,
     * passed as 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private static final int MAX_BATCH_SIZE = 10000;
    private static final int MAX_BODY_MB = 5;

    private List<IngestRecordFailure> failureList;

    public CreateBulkDocumentsAction(List<IngestRecordFailure> failureList) {
        this.failureList = failureList;
    }

    public static CreateBulkDocumentsAction submit(
            final DataClientService dataClientService,
            final RepositoryService repositoryService,
            final Server server,
            final List<Map<String, Object>> elements,
            final Index index,
            final Long jobItemId
    ) throws IdentityIngestException, IOException {
        final String endpoint = "/_bulk?timeout=1m";
        // Resolved once, so every action line and every failure from the IOException path names
        // the same index.
        final String esIndexName = getEsIndexName(repositoryService, index, jobItemId);
        final List<IngestRecordFailure> failureList = new ArrayList<>();
        final BulkRequestBuilder.BulkRequestBuilderBuilder builder = BulkRequestBuilder.builder();

        BulkRequestBuilder bulkReqBuilder;
        // Both branches configure the builder the same way and differ only in the client and its
        // Response type. Any server type other than ELASTICSEARCH uses the OpenSearch client.
        if(server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            final ElasticsearchClient highLevelClient = dataClientService.getESRestClient(server);
            bulkReqBuilder = builder.maxActionCount(MAX_BATCH_SIZE)
                    .maxByteSize(MAX_BODY_MB * 1024 * 1024)
                    .repositoryService(repositoryService)
                    .totalRecords(elements.size())
                    .ingestJobId(jobItemId)
                    .submit((reqBody, records) -> {
                        try {
                            Response response = highLevelClient.performLowLevelRequest("POST", endpoint, reqBody);
                            // The callback receives the request body and the rows in it, and
                            // checkForErrors matches the response items to those rows by position.
                            checkForErrors(dataClientService, response.getStatusLine().getStatusCode(), response.getEntity(), records, failureList);
                        } catch (IOException e) {
                            log.error("Error encountered when ingesting documents.", e);
                            // A transport failure marks every row of the batch as failed with the
                            // exception message, because no per-item result is available.
                            for (Map<String, Object> record : records) {
                                failureList.add(createFailedRecord(esIndexName, record, "Document failed to create.", e.getMessage()));
                            }
                        }
                    })
                    .build();
        } else {
            final OpenSearchClient highLevelClient = dataClientService.getOSRestClient(server);
            bulkReqBuilder = builder.maxActionCount(MAX_BATCH_SIZE)
                    .maxByteSize(MAX_BODY_MB * 1024 * 1024)
                    .repositoryService(repositoryService)
                    .totalRecords(elements.size())
                    .ingestJobId(jobItemId)
                    .submit((reqBody, records) -> {
                        try {

                            org.opensearch.client.Response response = highLevelClient.performLowLevelRequest("POST", endpoint, reqBody);
                            checkForErrors(dataClientService, response.getStatusLine().getStatusCode(), response.getEntity(), records, failureList);
                        } catch (IOException e) {
                            log.error("Error encountered when ingesting documents.", e);
                            for (Map<String, Object> record : records) {
                                failureList.add(createFailedRecord(esIndexName, record, "Document failed to create.", e.getMessage()));
                            }
                        }
                    })
                    .build();
        }

        // One action line of the form {"index":{"_index":<name>}} is shared by every row, and the
        // bulk API pairs it with the document line that follows.
        final String action = new JSONObject().put("index", new JSONObject().put("_index", esIndexName)).toString();
        for (Map<String, Object> element : elements) {
            // Rows with no value in any import-enabled column are recorded as failures and never
            // reach the builder.
            if (isRowEmpty(element, index.getFieldMappings())) {
                // Each row must carry a "rowNumber" entry whose string form is an integer, or
                // parseInt throws NumberFormatException.
                IngestRecordFailure failedRecord = IngestRecordFailure.builder()
                        .actionType("Ingest")
                        .indexName(esIndexName)
                        .message("Row is empty")
                        .errorMessage("No data present to ingest.")
                        .records(element)
                        .rowNumber(Integer.parseInt(element.get("rowNumber").toString()))
                        .build();
                failureList.add(failedRecord);
                log.error("Error while ingesting: " + failedRecord.toString());
            } else {
                try {
                    String recordData = server.getServerType() == ServerTypeEnum.ELASTICSEARCH ?
                            ContentBuilderHelperES.getBuilderForBulkEntitiesForIndex(element, index)
                            : ContentBuilderHelperOS.getBuilderForBulkEntitiesForIndex(element, index);

                    bulkReqBuilder.addRequest(element, action, recordData);
                } catch (IdentityIngestException e) {
                    IngestRecordFailure failedRecord = IngestRecordFailure.builder()
                            .actionType("Ingest")
                            .indexName(esIndexName)
                            .message("Unsupported name type provided")
                            .errorMessage(e.getMessage())
                            .records(element)
                            .rowNumber(Integer.parseInt(element.get("rowNumber").toString()))
                            .build();
                    failureList.add(failedRecord);
                }
            }
        }

        // Called once, after every row has been offered to the builder and before the failure
        // count is read.
        bulkReqBuilder.finishUp();
        if(!failureList.isEmpty()) {
            log.warn(failureList.size() + " records failed to ingest.");
        }

        return new CreateBulkDocumentsAction(failureList);
    }

    /**
     * A row is empty when every import-enabled mapping has a null value or one whose
     * String.valueOf is empty. For example, {name: "", city: null} is empty, but {name: " "} is
     * not, because a space is not an empty string.
     */
    private static boolean isRowEmpty(Map<String, Object> rowItems, List<IndexRMSMappingField> fieldMappings) {
        for (IndexRMSMappingField fieldMapping : fieldMappings) {
            if(!fieldMapping.isEnableImport()) {
                continue;
            }
            final Object value = rowItems.get(fieldMapping.getFieldHeader());
            if (value != null && !StringUtils.isEmpty(String.valueOf(value))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A scheduled run of an index with scheduled updates writes to the scheduler's alternate index
     * name, and every other run uses the index's own name.
     */
    private static String getEsIndexName(RepositoryService repositoryService, Index index, Long jobItemId) {
        IngestJobItemEntity ingestJobItem = repositoryService.getIngestJobItemEntityById(jobItemId);

        String esIndexName = index.getElasticIndexName();
        if (index.isUpdateScheduled() && ingestJobItem.isScheduledRun()) {
            IndexScheduler indexScheduler = repositoryService.getIndexSchedulerById(index.getSchedulerId());
            esIndexName = indexScheduler.getAlternateIndexName();
        }
        return esIndexName;
    }

    private static IngestRecordFailure createFailedRecord(String elasticIndexName, Map<String, Object> element, String message, String errorMessage) {
        return IngestRecordFailure.builder()
                .actionType("Ingest")
                .indexName(elasticIndexName)
                .message(message)
                .errorMessage(errorMessage)
                .records(element)
                .rowNumber(Integer.parseInt(element.get("rowNumber").toString()))
                .build();
    }

    private static void checkForErrors(DataClientService dataClientService,
                                       final int statusCode,
                                       final HttpEntity entity,
                                       final List<Map<String, Object>> records,
                                       final List<IngestRecordFailure> failureList) throws IOException {
        // A non-200 response is only logged, and none of the batch's rows is added to failureList.
        if (statusCode != 200) {
            log.error("REST call failed during index ingest. {} rows are omitted from the index.",
                    records.size());
            return;
        }

        final BulkResponseMS body = dataClientService.parseJsonStringToObject(
                BulkResponseMS.class,
                dataClientService.getStringBody(entity)
        );
        // Per-item results are read only when the top-level errors flag is set. Item i is matched
        // to records.get(i), which relies on the bulk response listing items in request order.
        if (body.errors) {
            for (int i = 0; i < body.items.size(); i++) {
                final IndexResultMS item = body.items.get(i);
                IndexResultMS.DocIngestErrorMS err = item.index.error;
                if (err != null) {
                    // Uses the error reason, falling back to the error type when the reason is
                    // null.
                    String errorMessage = err.reason != null? err.reason : err.type;

                    // Here the failure carries the index name reported in the response item rather
                    // than the resolved name.
                    failureList.add(createFailedRecord(item.index._index, records.get(i), "Document failed to create.", errorMessage));
                }
            }
        }
    }
}
