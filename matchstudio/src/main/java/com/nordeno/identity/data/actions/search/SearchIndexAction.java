/*
 * Runs a name-matching search against an Elasticsearch or OpenSearch index and turns the hits into
 * result entities that carry per-field score explanations. submit picks the window size and
 * display threshold, builds the request body for the chosen engine, sends it to the index's
 * _search endpoint and hands the response to parseResponse. Hits below the threshold are dropped.
 * For each remaining hit, the field scores are read from the explain output, and the shown value
 * of each field is taken from the explanation, or from the hit's source when the explanation has
 * none.
 */
package com.nordeno.identity.data.actions.search;

import com.basistech.rni.es.DocScoreFunctionBuilder;
import com.basistech.rni.match.address.AddressField;
import com.basistech.rni.match.address.AddressSpec;
import com.nordeno.identity.common.beans.rest.IndexSearchFieldRB;
import com.nordeno.identity.common.beans.rest.IndexSearchRB;
import com.nordeno.identity.common.beans.rest.SearchExplanationRB;
import com.nordeno.identity.common.beans.rest.SearchWeightsRB;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.FieldScore;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.common.model.SearchResponseEntities;
import com.nordeno.identity.common.model.SearchedEntityType;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.util.AddressUtils;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.SearchHitMS;
import com.nordeno.identity.data.actions.types.SearchResponseMS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Data
@Slf4j
@AllArgsConstructor
public class SearchIndexAction {

    /**
     * Key names inside the explain output of each field node.
     */
    private static final String RIGHT_INPUT = "rightInput";
    private static final String FIELD_INPUT_INFOS = "fieldInputInfos";

    /**
     * Result entities in the order the engine returned them, already filtered by the display
     * threshold.
     */
    private List<SearchResponseEntities> searchResponseEntities;

    /**
     * Request values override the index defaults when they are non-empty. For example, windowSize
     * "" falls back to the index window size, and "200" becomes 200. A non-numeric string throws
     * NumberFormatException here, before any request is sent.
     */
    public static SearchIndexAction submit(final DataClientService dataClientService,
                                           final Server server,
                                           final IndexSearchRB fields,
                                           final Index index,
                                           final int resultSize,
                                           final double scoreIfNull,
                                           final EntityType entityType,
                                           final String parameterUniverse,
                                           final boolean enableExactMatch) throws IdentityException, IOException {
        int windowSize = StringUtils.isEmpty(fields.getWindowSize()) ?
                index.getWindowSize()
                : Integer.parseInt(fields.getWindowSize());
        double displayThreshold = StringUtils.isEmpty(fields.getDisplayThreshold()) ?
                index.getDisplayThreshold()
                : Double.parseDouble(fields.getDisplayThreshold());
        // The two branches use separate client and query-builder types, but both send the body to
        // the same _search path and share one parser.
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            final String requestBody =
                    createSearchRequestES(fields.getFields(), fields.getWeights(), scoreIfNull, entityType, parameterUniverse,
                            enableExactMatch, index, resultSize, windowSize);
            final Response response = dataClientService.getESRestClient(server)
                    .performLowLevelRequest("POST", index.getElasticIndexName() + "/_search", requestBody);
            return parseResponse(dataClientService, response.getEntity(), entityType, displayThreshold, fields, index);
        } else {
            final String requestBody =
                    createSearchRequestOS(fields.getFields(), fields.getWeights(), scoreIfNull, entityType, parameterUniverse,
                            enableExactMatch, index, resultSize, windowSize);
            final org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("POST", index.getElasticIndexName() + "/_search", requestBody);
            return parseResponse(dataClientService, response.getEntity(), entityType, displayThreshold, fields, index);
        }
    }

    /**
     * The comparison is inclusive: with a threshold of 0.8, a hit scoring 0.8 is kept and one
     * scoring 0.75 is dropped. Each kept hit gets its own SearchedEntityType, built from the
     * entity type of the request.
     */
    private static SearchIndexAction parseResponse(final DataClientService dataClientService,
                                                   final HttpEntity entity,
                                                   final EntityType entityType,
                                                   final double displayThreshold,
                                                   final IndexSearchRB fields,
                                                   final Index index) throws IOException {
        SearchResponseMS searchResponse =
                dataClientService.parseJsonStringToObject(SearchResponseMS.class, dataClientService.getStringBody(entity));
        List<SearchResponseEntities> entities = new ArrayList<>();
        for (SearchHitMS currentHit : searchResponse.hits.hits) {
            if (currentHit._score >= displayThreshold) {
                Map<String, Object> sourceMap = currentHit._source;
                JSONArray explanation = extractExplanation(currentHit);
                float score = currentHit._score;
                SearchedEntityType searchedEntityType = SearchedEntityType.builder().entityType(entityType).build();
                entities.add(parseSearchHit(sourceMap, explanation, score, index, fields, searchedEntityType));
            }
        }
        return new SearchIndexAction(entities);
    }

    /**
     * Builds the Elasticsearch body by passing each field through SearchActionHelpersES. The
     * per-field steps are the same as in createSearchRequestOS.
     */
    private static String createSearchRequestES(Set<IndexSearchFieldRB> fields,
                                                Set<SearchWeightsRB> weights, double scoreIfNull,
                                                EntityType entityType, String parameterUniverse,
                                                boolean enableAnnotations, Index index, int resultSize,
                                                int windowSize) throws IdentityException,
            IOException {
        BoolQueryBuilder boolQuery = new BoolQueryBuilder();
        DocScoreFunctionBuilder docScorer = new DocScoreFunctionBuilder();

        for (IndexSearchFieldRB field : fields) {
            // Blank values are skipped before the mapping lookup, so an empty field never causes
            // the "Unknown field." error.
            if (StringUtils.isBlank(field.getValue())) {
                continue;
            }

            IndexRMSMappingField fieldMapping =
                    SearchActionHelpers.getMappingByFieldHeader(index.getFieldMappings(), field.getField());
            if (fieldMapping == null) {
                throw new IdentityException("Unknown field.");
            }

            // An explicit weight for this field name takes priority over the mapping's default.
            // With weights containing surname=2.0, surname is weighted 2.0 and every other field
            // uses its default. If several entries share a name, which one wins depends on the
            // Set's iteration order.
            Float weight = weights == null ?
                    fieldMapping.getDefaultWeight()
                    : weights.stream()
                    .filter(w -> w.getFieldName().equals(field.getField())).findFirst()
                    .map(SearchWeightsRB::getWeight)
                    .orElse(fieldMapping.getDefaultWeight());

            SearchActionHelpersES.addFieldToQueryES(boolQuery, docScorer, fieldMapping, field.getValue(), scoreIfNull, entityType, weight, enableAnnotations);
        }

        return SearchActionHelpersES.buildSearchRequestES(boolQuery, docScorer, resultSize, windowSize, parameterUniverse);
    }

    /**
     * Only one bool query and one doc scorer are created per request. Every field is added to both
     * of them, and that is why they are passed to buildSearchRequestOS only after the loop.
     */
    private static String createSearchRequestOS(Set<IndexSearchFieldRB> fields,
                                                Set<SearchWeightsRB> weights, double scoreIfNull,
                                                EntityType entityType, String parameterUniverse,
                                                boolean enableAnnotations, Index index, int resultSize,
                                                int windowSize) throws IdentityException,
            IOException {
        org.opensearch.index.query.BoolQueryBuilder boolQuery = new org.opensearch.index.query.BoolQueryBuilder();
        com.basistech.rni.os.DocScoreFunctionBuilder docScorer = new com.basistech.rni.os.DocScoreFunctionBuilder();

        for (IndexSearchFieldRB field : fields) {
            if (StringUtils.isBlank(field.getValue())) {
                continue;
            }

            IndexRMSMappingField fieldMapping =
                    SearchActionHelpers.getMappingByFieldHeader(index.getFieldMappings(), field.getField());
            if (fieldMapping == null) {
                throw new IdentityException("Unknown field.");
            }

            // Same weight choice as in the Elasticsearch path: the matching entry from weights,
            // otherwise the mapping's default.
            Float weight = weights == null ?
                    fieldMapping.getDefaultWeight()
                    : weights.stream()
                    .filter(w -> w.getFieldName().equals(field.getField())).findFirst()
                    .map(SearchWeightsRB::getWeight)
                    .orElse(fieldMapping.getDefaultWeight());

            SearchActionHelpersOS.addFieldToQueryOS(boolQuery, docScorer, fieldMapping, field.getValue(), scoreIfNull, entityType, weight, enableAnnotations);
        }

        return SearchActionHelpersOS.buildSearchRequestOS(boolQuery, docScorer, resultSize, windowSize, parameterUniverse);
    }

    /**
     * Returns the doc scorer's per-field array, or null when the hit has no explanation, which
     * happens when explain was not requested. A malformed description string makes the JSONObject
     * constructor throw JSONException.
     */
    private static JSONArray extractExplanation(final SearchHitMS hit) {
        if (hit._explanation == null) {
            return null;
        }

        // the rescore explanation nests the serialized doc score JSON at a fixed position
        String serializedDescriptionTree = hit._explanation.details[1].details[0].details[1].details[0].description;
        return new JSONObject(serializedDescriptionTree).getJSONObject("doc_score").getJSONArray("fields");
    }

    private static SearchResponseEntities parseSearchHit(final Map<String, Object> sourceMap, final JSONArray explanation,
                                                         final float score, final Index index,
                                                         final IndexSearchRB fields,
                                                         final SearchedEntityType searchedEntityType) {
        // The query fields are copied as they are onto every entity, so each result shows what was
        // searched alongside what matched.
        return SearchResponseEntities.builder()
                .queryFields(fields.getFields())
                .searchedEntityType(searchedEntityType)
                .score(score)
                .resultFields(SearchActionHelpers.hitToResultMap(index, sourceMap))
                .searchExplanation(
                        SearchExplanationRB.builder()
                                .score(score)
                                .fieldScores(getFieldScoresInIndex(index, sourceMap, explanation))
                                .build())
                .build();
    }

    /**
     * Builds one FieldScore per explanation node, in the same order. A node whose field name has
     * no mapping still produces an entry, with an empty field name and an error message. A null
     * explanation gives an empty list.
     */
    private static List<FieldScore> getFieldScoresInIndex(final Index index, final Map<String, Object> sourceMap,
                                                          final JSONArray explanation) {
        if (explanation == null) {
            return new ArrayList<>();
        }

        List<FieldScore> fieldScores = new ArrayList<>();
        for (int i = 0; i < explanation.length(); i++) {
            JSONObject node = explanation.getJSONObject(i);

            String errorMessage = "";
            IndexRMSMappingField fieldUsed =
                    SearchActionHelpers.getMappingByFieldHeader(index.getFieldMappings(), node.getString("field_name"));
            if (fieldUsed == null) {
                errorMessage = "Issue retrieving the field from the response: " + node.getString("field_name");
            }
            // The text the explanation reports is preferred, and the hit's source is used only
            // when that text is empty and the field is known.
            String originalData = getStringForExplainInfo(node);
            if (fieldUsed != null && StringUtils.isEmpty(originalData)) {
                try {
                    // A field missing from the source defaults to "", which getOriginalData
                    // returns as an empty string.
                    Object fieldValue = sourceMap.getOrDefault(fieldUsed.getFieldHeader(), "");
                    originalData = getOriginalData(fieldValue, node);
                } catch (InputMismatchException exception) {
                    errorMessage = exception.getMessage();
                    log.warn(exception.getMessage(), exception);
                }
            }
            fieldScores.add(
                    FieldScore.builder()
                            .fieldName(fieldUsed != null ? fieldUsed.getFieldHeader() : "")
                            .weight(node.getDouble("weight"))
                            .score(node.getDouble("score"))
                            .fieldValue(originalData)
                            .originalFieldValue(originalData)
                            .errorMessage(errorMessage)
                            .build());
        }

        return fieldScores;
    }

    /**
     * Turns a source value into display text based on its runtime type. Strings are returned as
     * they are. For lists, the explanation text is returned instead of choosing an element. Any
     * other type throws InputMismatchException.
     */
    private static String getOriginalData(final Object fieldValue, final JSONObject node) {
        if (fieldValue instanceof String) {
            return (String) fieldValue;
        } else if (fieldValue instanceof List) {
            return getStringForExplainInfo(node);
        } else if (fieldValue instanceof Map<?, ?>) {
            // A map with a non-null "data" entry is read as a name and returns that entry.
            @SuppressWarnings({"unchecked"})
            Map<String, Object> nameMap = (Map<String, Object>) fieldValue;
            if (nameMap.get("data") != null) {
                return nameMap.get("data").toString();
            }
            // A map counts as an address when every key is a known AddressField name. allMatch is
            // true for an empty map, so an empty map also takes the address path.
            boolean isAddr = nameMap.keySet().stream().allMatch((fieldName) -> AddressField.lookup(fieldName) != null);
            if (isAddr) {
                return AddressUtils.convertAddressToString(AddressUtils.getAddressSpecBuilder(nameMap).build());
            }

            throw new InputMismatchException("Unrecognized field value: " + nameMap);
        }

        throw new InputMismatchException("Issue retrieving the name from the response: " + fieldValue);
    }

    /**
     * Checks the keys of the rightInput object in a fixed order: "data", then "originalString",
     * then the list of address parts. It returns "" when the explanation or rightInput is missing,
     * or when none of those keys is present.
     */
    private static String getStringForExplainInfo(final JSONObject node) {
        JSONObject rightInput;
        try {
            rightInput =
                    node.getJSONObject("explanation").getJSONObject(RIGHT_INPUT);
        } catch (JSONException exception) {
            return "";
        }
        if (rightInput.has("data")) {
            return rightInput.getString("data").trim();
        }
        if (rightInput.has("originalString")) {
            return rightInput.getString("originalString").trim();
        }
        if (rightInput.has(FIELD_INPUT_INFOS)) {
            // Address parts are collected into a map keyed by the lowercased field name. If a
            // field name repeats, the later entry overwrites the earlier one.
            Map<String, Object> addressFields = new HashMap<>();
            JSONArray matchedAddress = rightInput.getJSONArray(FIELD_INPUT_INFOS);
            for (int i = 0; i < matchedAddress.length(); i++) {
                JSONObject objNode = matchedAddress.getJSONObject(i);
                addressFields.put(objNode.getString("addressField").toLowerCase(Locale.ROOT),
                        objNode.getString("data"));
            }
            AddressSpec addressSpec = AddressUtils.getAddressSpecBuilder(addressFields).build();
            // An empty array gives "" rather than the string form of an empty address.
            return addressFields.isEmpty() ? "" : AddressUtils.convertAddressToString(addressSpec);
        }
        return "";
    }
}
