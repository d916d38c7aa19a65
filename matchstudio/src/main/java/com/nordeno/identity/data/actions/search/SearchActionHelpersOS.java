/*
 * Turns search fields into an OpenSearch search request body. For each field, the value is added
 * to two builders that the caller passes in and then shares across all of its fields: a should
 * clause on the BoolQueryBuilder, which picks candidate documents, and an entry on the
 * DocScoreFunctionBuilder, which scores them. The handling depends on the mapping's data type:
 * names, dates and addresses each have their own builder method, and every other type is treated
 * as a plain field. When all fields have been added, buildSearchRequestOS serializes the query, a
 * rescore step based on the doc scorer, and the result size into JSON.
 */
package com.nordeno.identity.data.actions.search;

import com.basistech.names.parameters.ParameterUniverse;
import com.basistech.rni.match.address.AddressField;
import com.basistech.rni.match.address.AddressSpec;
import com.basistech.rni.match.address.AddressSpecBuilder;
import com.basistech.rni.os.DocScoreFunctionBuilder;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.IndexRMSMappingField;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.opensearch.search.rescore.QueryRescorerBuilder;

/**
 * Holds only static helpers and is never meant to be instantiated.
 */
public abstract class SearchActionHelpersOS {

    /**
     * Call this after every field has been added through addFieldToQueryOS, because both builders
     * are read here as they are at that moment.
     */
    public static String buildSearchRequestOS(final BoolQueryBuilder boolQuery, final DocScoreFunctionBuilder docScorer,
                                        final int resultSize, final int windowSize, final String universe) throws IOException {

        // A null, empty or "default" universe leaves the scorer's parameter universe as it is, and
        // any other name replaces it.
        if (!StringUtils.isEmpty(universe) && !"default".equals(universe)) {
            ParameterUniverse parameterUniverse = new ParameterUniverse(universe);
            docScorer.universe(parameterUniverse);
        }
        // A query weight of 0 and a rescore weight of 1 mean that, within the window, the final
        // score comes from the doc scorer alone. For example, with windowSize 100 the top 100
        // bool-query hits on each shard are re-ranked purely by the doc score, and hits outside
        // the window keep their bool-query score.
        final QueryRescorerBuilder queryRescorer =
                new QueryRescorerBuilder(new FunctionScoreQueryBuilder(docScorer)).setQueryWeight(0f).setRescoreQueryWeight(1.0f).windowSize(windowSize);
        // Explain is switched on so that every hit carries the per-field scoring breakdown that
        // the response parser reads.
        try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
            xcb.startObject()
                    .field("query", boolQuery)
                    .field("size", resultSize)
                    .field("explain", true)
                    .array("rescore", queryRescorer)
                    .endObject();
            return xcb.toString();
        }
    }

    /**
     * Sends the field to a type-specific builder. RNI types always add a should clause, while
     * plain types add one only when exact matching is enabled; every type except DO_NOT_IMPORT
     * also adds a scorer entry.
     */
    public static void addFieldToQueryOS(final BoolQueryBuilder boolQuery, final DocScoreFunctionBuilder docScorer,
                                   final IndexRMSMappingField fieldMapping, final String fieldValue,
                                   final double scoreIfNull,
                                   final EntityType entityType,
                                   final Float weight,
                                   final boolean enableExactMatch) throws IdentityException {
        var fieldValueToAdd = fieldValue;
        switch (fieldMapping.getEsDataFieldType()) {
            // The field is left out of both the query and the score.
            case DO_NOT_IMPORT:
                break;
            case RNI_NAME:
                buildQueryForRniNameOS(boolQuery, docScorer, fieldMapping, fieldValue, scoreIfNull, weight, entityType);
                break;
            case RNI_DATE:
                buildQueryForRniDateOS(boolQuery, docScorer, fieldMapping, fieldValue, scoreIfNull, weight);
                break;
            case RNI_ADDRESS:
                buildQueryForRniAddressOS(boolQuery, docScorer, fieldMapping, fieldValue, scoreIfNull, weight);
                break;
            case BOOLEAN:
                // normalize, then handle like any other plain field
                fieldValueToAdd = fieldValue.trim().toLowerCase(Locale.ROOT);
            default:
                // Without exact matching, plain fields only affect the rescore and cannot by
                // themselves bring a document into the candidate set.
                if (enableExactMatch) {
                    boolQuery.should(QueryBuilders
                            .matchQuery(fieldMapping.getFieldHeader(), SearchActionHelpers.escapeQuotesInString(fieldValueToAdd, 2)));
                }
                docScorer.queryField(fieldMapping.getFieldHeader(), fieldValueToAdd, weight, scoreIfNull);
        }
    }

    /**
     * The mapping's own entity type wins, and the caller's type is used only when the mapping says
     * NONE. If the type is still null after that, an IdentityException is thrown before either
     * builder is changed.
     */
    public static void buildQueryForRniNameOS(final BoolQueryBuilder boolQuery,
                                               final DocScoreFunctionBuilder docScorer,
                                               final IndexRMSMappingField fieldMapping,
                                               final String fieldValue,
                                               final double scoreIfNull,
                                               final Float weight,
                                               final EntityType fallbackEntityType)
            throws IdentityException {
        EntityType entityType = fieldMapping.getEntityType();
        if (entityType == EntityType.NONE) {
            entityType = fallbackEntityType;
        }
        if (entityType == null) {
            throw new IdentityException("Could not find the given entity type in the 'Name General - Name Type' Mapping");
        }

        // The match query gets the raw value inside a JSON object, while the scorer gets the
        // escaped value together with the enum name.
        JSONObject query = new JSONObject().put("data", fieldValue).put("entityType", entityType);
        boolQuery.should(QueryBuilders
                .matchQuery(fieldMapping.getFieldHeader(), query.toString()));

        Map<String, String> valueMap = new HashMap<>();
        valueMap.put("data", SearchActionHelpers.escapeQuotesInString(fieldValue, 2));
        valueMap.put("entityType", entityType.name());

        docScorer.queryField(fieldMapping.getFieldHeader(), valueMap, weight, scoreIfNull);
    }

    public static void buildQueryForRniAddressOS(final BoolQueryBuilder boolQuery,
                                                  final DocScoreFunctionBuilder docScorer,
                                                  final IndexRMSMappingField fieldMapping,
                                                  final String fieldValue,
                                                  final double scoreIfNull,
                                                  final Float weight) {
        // The free-text address is parsed once, and the same AddressSpec is used for both the
        // match query and the scorer.
        AddressSpec addressSpec = AddressSpecBuilder.parse(fieldValue).build();

        JSONObject addressQuery = new JSONObject();
        // Only fields that the parse filled in become JSON keys, so if the parse fills two fields,
        // the query carries exactly two keys.
        Arrays.stream(AddressField.values())
                .filter((addrField) -> addressSpec.get(addrField) != null)
                .forEach((addrField) -> addressQuery.put(addrField.getName(), addressSpec.get(addrField)));

        boolQuery.should(QueryBuilders
                .matchQuery(fieldMapping.getFieldHeader(), addressQuery.toString()));

        docScorer.queryAddress(fieldMapping.getFieldHeader(), addressSpec, weight, scoreIfNull);
    }

    /**
     * Date values reach the scorer unescaped, and only the match query gets the escaped form.
     */
    public static void buildQueryForRniDateOS(final BoolQueryBuilder boolQuery,
                                               final DocScoreFunctionBuilder docScorer,
                                               final IndexRMSMappingField fieldMapping,
                                               final String fieldValue,
                                               final double scoreIfNull,
                                               final Float weight) {
        boolQuery.should(QueryBuilders.matchQuery(fieldMapping.getFieldHeader(), SearchActionHelpers.escapeQuotesInString(fieldValue, 2)));
        docScorer.queryField(fieldMapping.getFieldHeader(), fieldValue, weight, scoreIfNull);
    }

}
