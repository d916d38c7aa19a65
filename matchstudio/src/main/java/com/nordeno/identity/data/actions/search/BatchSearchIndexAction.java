/*
 * Runs one batch-search record against an index on an Elasticsearch or OpenSearch server and
 * reduces the returned hits to threshold counts, a score map and the best hit. submit picks the
 * query builder and REST client by server type, posts the JSON body to the index's _search
 * endpoint, and passes the response entity to parseResponse. Both query builders use
 * headerToFieldMapping to resolve each record column to an index field through the job's mappings.
 * They skip do-not-import columns and blank values, and hand each remaining field to the matching
 * ES or OS helper. The instance carries only these summary values.
 */
package com.nordeno.identity.data.actions.search;

import com.basistech.rni.es.DocScoreFunctionBuilder;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.BatchSearchJob;
import com.nordeno.identity.common.model.BatchSearchRecord;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.SearchHitMS;
import com.nordeno.identity.data.actions.types.SearchResponseMS;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.index.query.BoolQueryBuilder;

@Data
public class BatchSearchIndexAction {
    /**
     * Mapping id that marks a record column as excluded from the query; it is compared with the
     * job's mapping value for each column, which unboxes that Long.
     */
    private static final long DO_NOT_IMPORT = 0L;
    /**
     * Ids of hits scoring at or above the display threshold, kept in descending score order by
     * getSortedMap.
     */
    private Map<String, Float> docIdAndScore;
    /**
     * Source of the highest-scoring displayed hit, converted by hitToResultMap; stays an empty map
     * when no displayed hit scores above zero.
     */
    private Map<String, Object> topResult;
    /**
     * matchCount and displayCount are counted independently, so with a lower match threshold
     * matchCount can exceed displayCount.
     */
    private int matchCount;
    private int displayCount;
    private float topScore;

    public BatchSearchIndexAction(Map<String, Float> docIdAndScore, Map<String, Object> topResult, int matchCount, int displayCount, float topScore) {
        this.docIdAndScore = docIdAndScore;
        this.topResult = topResult;
        this.matchCount = matchCount;
        this.displayCount = displayCount;
        this.topScore = topScore;
    }

    /**
     * Any server type other than ELASTICSEARCH takes the OpenSearch branch; both branches post to
     * the same path and parse the same way, differing only in client and query classes.
     */
    public static BatchSearchIndexAction submit(DataClientService dataClientService, Server server, BatchSearchJob batchSearchJob, BatchSearchRecord batchSearchRecord, Index index, String parameterUniverse) throws IOException {
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            String requestBody = createSearchRequestES(batchSearchJob, batchSearchRecord, parameterUniverse, index);
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest("POST", index.getElasticIndexName() + "/_search", requestBody);
            return BatchSearchIndexAction.parseResponse(dataClientService, response.getEntity(), index, batchSearchJob);
        } else {
            String requestBody = createSearchRequestOS(batchSearchJob, batchSearchRecord, parameterUniverse, index);
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server).performLowLevelRequest("POST", index.getElasticIndexName() + "/_search", requestBody);
            return BatchSearchIndexAction.parseResponse(dataClientService, response.getEntity(), index, batchSearchJob);
        }
    }

    /**
     * Counts cover only the hits actually returned, which the request caps at the job's result
     * size. Example: match threshold 0.8, display threshold 0.6, hits a=0.9, b=0.7, c=0.5 give
     * matchCount 1, displayCount 2, docIdAndScore {a=0.9, b=0.7}, topScore 0.9 and a's source as
     * topResult.
     */
    private static BatchSearchIndexAction parseResponse(DataClientService dataClientService, HttpEntity entity, Index index, BatchSearchJob batchSearchJob) throws IOException {
        Map<String, Float> docIdAndScore = new HashMap();
        Map<String, Object> topResult = new HashMap<>();
        int matchCount = 0;
        int displayCount = 0;
        float topScore = 0F;
        SearchResponseMS response = dataClientService.parseJsonStringToObject(SearchResponseMS.class, dataClientService.getStringBody(entity));
        for (SearchHitMS currentHit : response.hits.hits) {
            if ((currentHit._score) >= batchSearchJob.getMatchThreshold()) {
                matchCount++;
            }
            if ((currentHit._score) >= batchSearchJob.getDisplayThreshold()) {
                displayCount++;
                docIdAndScore.put(currentHit._id, currentHit._score);
                // The strict comparison means that on equal scores the earliest hit stays on top,
                // and a hit scoring zero or less never sets topResult.
                if (currentHit._score > topScore) {
                    topScore = currentHit._score;
                    topResult = SearchActionHelpers.hitToResultMap(index, currentHit._source);
                }
            }
        }
        return new BatchSearchIndexAction(getSortedMap(docIdAndScore), topResult, matchCount, displayCount, topScore);
    }

    /**
     * Turns the job's column-header-to-field-id mappings into column-header-to-index-field; ids
     * with no matching field in the index are dropped, so those columns are never queried.
     */
    private static Map<String, IndexRMSMappingField> headerToFieldMapping(Index index, BatchSearchJob batchSearchJob) {
        Map<String, IndexRMSMappingField> headerToFieldMapping = new HashMap<>();
        for (Map.Entry<String, Long> entry : batchSearchJob.getMappings().entrySet()) {
            IndexRMSMappingField field = SearchActionHelpers.getMappingById(index.getFieldMappings(), entry.getValue());
            if (field != null) {
                headerToFieldMapping.put(entry.getKey(), field);
            }
        }
        return headerToFieldMapping;
    }

    private static String createSearchRequestES(BatchSearchJob batchSearchJob, BatchSearchRecord batchSearchRecord, String parameterUniverse, Index index) throws IOException {
        BoolQueryBuilder boolQuery = new BoolQueryBuilder();
        DocScoreFunctionBuilder docScorer = new DocScoreFunctionBuilder();

        Map<String, IndexRMSMappingField> fileHeaderToField = headerToFieldMapping(index, batchSearchJob);
        // Column mapped to a name-type field; if several columns qualify, which one is picked
        // follows HashMap iteration order and is not fixed.
        String nameTypeColumn = fileHeaderToField.entrySet().stream().filter(entry -> entry.getValue().isNameTypeField()).map(Map.Entry::getKey).findFirst().orElse(null);

        for (Map.Entry<String, Object> batchSearchRecordField : batchSearchRecord.getFields().entrySet()) {
            boolean doNotImport = DO_NOT_IMPORT == batchSearchJob.getMappings().get(batchSearchRecordField.getKey());
            // Whitespace-only values count as empty and add nothing to the query.
            boolean valueIsEmpty = StringUtils.isEmpty(batchSearchRecordField.getValue().toString().trim());
            if (!doNotImport && !valueIsEmpty) {
                IndexRMSMappingField fieldMapping = fileHeaderToField.get(batchSearchRecordField.getKey());
                // Name-type columns are not queried themselves; they only supply the entity type
                // for name-general fields.
                if (fieldMapping != null && !fieldMapping.isNameTypeField()) {
                    EntityType entityType = EntityType.NONE;
                    if (fieldMapping.isNameGeneralField() && nameTypeColumn != null) {
                        // A record with a name-general field must also carry the name-type column.
                        // nameTypeColumn is null when no mapped field is a name type, and then the
                        // entity type stays NONE.
                        String nameTypeValue = batchSearchRecord.getFields().get(nameTypeColumn).toString();
                        entityType = batchSearchJob.getNameTypeMapping().getEntityTypeForValue(nameTypeValue);
                    }
                    try {
                        // An IdentityException from the helper, for example a name entity type
                        // that could not be resolved, is rethrown unchecked and stops building
                        // this record's query.
                        SearchActionHelpersES.addFieldToQueryES(boolQuery, docScorer, fieldMapping, batchSearchRecordField.getValue().toString(), batchSearchJob.getScoreIfNull(), entityType, fieldMapping.getDefaultWeight(), true);
                    } catch (IdentityException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        // The body is built only after every field has been added, because the bool query and
        // scorer are filled in place.
        return SearchActionHelpersES.buildSearchRequestES(boolQuery, docScorer, batchSearchJob.getResultSize(), batchSearchJob.getWindowSize(), parameterUniverse);
    }

    /**
     * OpenSearch twin of createSearchRequestES that uses the OpenSearch query and scorer classes;
     * the two must stay in step for both server types to query alike.
     */
    private static String createSearchRequestOS(BatchSearchJob batchSearchJob, BatchSearchRecord batchSearchRecord, String parameterUniverse, Index index) throws IOException {
        org.opensearch.index.query.BoolQueryBuilder boolQuery = new org.opensearch.index.query.BoolQueryBuilder();
        com.basistech.rni.os.DocScoreFunctionBuilder docScorer = new com.basistech.rni.os.DocScoreFunctionBuilder();

        Map<String, IndexRMSMappingField> fileHeaderToField = headerToFieldMapping(index, batchSearchJob);
        String nameTypeColumn = fileHeaderToField.entrySet().stream().filter(entry -> entry.getValue().isNameTypeField()).map(Map.Entry::getKey).findFirst().orElse(null);

        for (Map.Entry<String, Object> batchSearchRecordField : batchSearchRecord.getFields().entrySet()) {
            boolean doNotImport = DO_NOT_IMPORT == batchSearchJob.getMappings().get(batchSearchRecordField.getKey());
            boolean valueIsEmpty = StringUtils.isEmpty(batchSearchRecordField.getValue().toString().trim());
            if (!doNotImport && !valueIsEmpty) {
                IndexRMSMappingField fieldMapping = fileHeaderToField.get(batchSearchRecordField.getKey());
                if (fieldMapping != null && !fieldMapping.isNameTypeField()) {
                    EntityType entityType = EntityType.NONE;
                    if (fieldMapping.isNameGeneralField() && nameTypeColumn != null) {
                        String nameTypeValue = batchSearchRecord.getFields().get(nameTypeColumn).toString();
                        entityType = batchSearchJob.getNameTypeMapping().getEntityTypeForValue(nameTypeValue);
                    }
                    try {
                        SearchActionHelpersOS.addFieldToQueryOS(boolQuery, docScorer, fieldMapping, batchSearchRecordField.getValue().toString(), batchSearchJob.getScoreIfNull(), entityType, fieldMapping.getDefaultWeight(), true);
                    } catch (IdentityException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return SearchActionHelpersOS.buildSearchRequestOS(boolQuery, docScorer, batchSearchJob.getResultSize(), batchSearchJob.getWindowSize(), parameterUniverse);
    }

    /**
     * A LinkedHashMap keeps insertion order, so inserting in descending value order puts the
     * highest score first; equal scores keep the unsorted HashMap's iteration order.
     */
    private static Map<String, Float> getSortedMap(Map<String, Float> unsortedMap) {
        Map<String, Float> reverseSortedMap = new LinkedHashMap<>();
        unsortedMap.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .forEachOrdered(x -> reverseSortedMap.put(x.getKey(), x.getValue()));
        return reverseSortedMap;
    }
}
