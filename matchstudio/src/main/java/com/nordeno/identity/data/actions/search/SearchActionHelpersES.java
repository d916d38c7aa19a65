/*
 * Builds Elasticsearch search bodies for matching. Each query field adds a should match clause to
 * a bool query, which picks candidates, and an entry on a DocScoreFunctionBuilder, which scores
 * them. buildSearchRequestES then wraps that scorer in a function-score rescore. Callers add all
 * fields through addFieldToQueryES before building, because both builders are changed in place.
 */
package com.nordeno.identity.data.actions.search;

import com.basistech.rni.es.DocScoreFunctionBuilder;
import com.basistech.rni.match.address.AddressField;
import com.basistech.rni.match.address.AddressSpec;
import com.basistech.rni.match.address.AddressSpecBuilder;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.IndexRMSMappingField;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.search.rescore.QueryRescorerBuilder;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.json.JSONObject;

public abstract class SearchActionHelpersES {

    public static String buildSearchRequestES(BoolQueryBuilder boolQuery, DocScoreFunctionBuilder docScorer, int resultSize, int windowSize, String universe) throws IOException {
        // The universe is set on the scorer only when it is non-empty and not "default".
        if (!StringUtils.isEmpty((universe)) && !"default".equals(universe)) {
            docScorer.universe(universe);
        }
        // With query weight 0 and rescore weight 1, the final score of the top windowSize hits
        // comes only from the doc scorer; the bool query just chooses which hits enter that
        // window.
        QueryRescorerBuilder queryRescorer = new QueryRescorerBuilder(new FunctionScoreQueryBuilder(docScorer)).setQueryWeight(0).setRescoreQueryWeight(1).windowSize(windowSize);
        try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
            // explain true asks the server to return a score explanation with each hit.
            xcb.startObject()
                    .field("query", boolQuery)
                    .field("size", resultSize)
                    .field("explain", true)
                    .array("rescore", queryRescorer)
                    .endObject();
            return Strings.toString(xcb);
        }
    }

    /**
     * enableExactMatch only governs the plain-field path; the RNI name, date and address builders
     * always add their should clause.
     */
    public static void addFieldToQueryES(BoolQueryBuilder boolQuery, DocScoreFunctionBuilder docScorer, IndexRMSMappingField fieldMapping, String fieldValue, double scoreIfNull, EntityType entityType, Float weight, boolean enableExactMatch) throws IdentityException {
        switch (fieldMapping.getEsDataFieldType()) {
            case DO_NOT_IMPORT:
                break;
            case RNI_NAME:
                buildQueryForRniNameES(boolQuery, docScorer, fieldMapping, fieldValue, scoreIfNull, weight, entityType);
                break;
            case RNI_DATE:
                buildQueryForRniDateES(boolQuery, docScorer, fieldMapping, fieldValue, scoreIfNull, weight);
                break;
            case RNI_ADDRESS:
                buildQueryForRniAddressES(boolQuery, docScorer, fieldMapping, fieldValue, scoreIfNull, weight);
                break;
            case BOOLEAN:
                // Example: " TRUE " becomes "true" before being queried and scored.
                fieldValue = fieldValue.trim().toLowerCase(Locale.ROOT);
                // normalized boolean values are then queried like any other field
            default:
                if (enableExactMatch) {
                    // We do not care about the score, just that it should be used in the match functions.
                    boolQuery.should(QueryBuilders.matchQuery(fieldMapping.getFieldHeader(), SearchActionHelpers.escapeQuotesInString(fieldValue, 2)));
                }
                docScorer.queryField(fieldMapping.getFieldHeader(), fieldValue, weight, scoreIfNull);
                break;
        }
    }

    public static void buildQueryForRniNameES(BoolQueryBuilder boolQuery, DocScoreFunctionBuilder docScorer, IndexRMSMappingField fieldMapping, String fieldValue, double scoreIfNull, Float weight, EntityType fallbackEntityType) throws IdentityException {
        // The field's own entity type wins; only NONE falls back to the caller's value, for
        // example PERSON from the job's name-type mapping. A null result is rejected with an
        // IdentityException.
        EntityType entityType = fieldMapping.getEntityType();
        if (entityType == EntityType.NONE) {
            entityType = fallbackEntityType;
        }
        if (entityType == null) {
            throw new IdentityException("Could not find the given entity type in the 'Name General - Name Type' Mapping");
        }

        // The match clause gets the raw name wrapped in JSON, while the scorer below gets the name
        // with quotes escaped twice.
        JSONObject query = new JSONObject()
                .put("data", fieldValue)
                .put("entityType", entityType);

        boolQuery.should(QueryBuilders.matchQuery(fieldMapping.getFieldHeader(), query.toString()));

        java.util.Map<String, String> valueMap = new HashMap<>();
        valueMap.put("data", SearchActionHelpers.escapeQuotesInString(fieldValue, 2));
        valueMap.put("entityType", entityType.name());

        docScorer.queryField(fieldMapping.getFieldHeader(), valueMap, weight, scoreIfNull);
    }

    public static void buildQueryForRniAddressES(BoolQueryBuilder boolQuery, DocScoreFunctionBuilder docScorer, IndexRMSMappingField fieldMapping, String fieldValue, double scoreIfNull, Float weight) {

        // The free-text address is parsed into components, and only the components that were found
        // go into the JSON match query.
        AddressSpec addressSpec = AddressSpecBuilder.parse(fieldValue).build();
        JSONObject addressQuery = new JSONObject();
        Arrays.stream(AddressField.values()).filter(addrField -> addressSpec.get(addrField) != null).forEach(addrField -> addressQuery.put(addrField.getName(), addressSpec.get(addrField)));
        boolQuery.should(QueryBuilders.matchQuery(fieldMapping.getFieldHeader(), addressQuery.toString()));
        docScorer.queryAddress(fieldMapping.getFieldHeader(), addressSpec, weight, scoreIfNull);
    }

    public static void buildQueryForRniDateES(BoolQueryBuilder boolQuery, DocScoreFunctionBuilder docScorer, IndexRMSMappingField fieldMapping, String fieldValue, double scoreIfNull, Float weight) {
        // Dates are matched as escaped plain text, while the scorer receives the unescaped value.
        boolQuery.should(QueryBuilders.matchQuery(fieldMapping.getFieldHeader(), SearchActionHelpers.escapeQuotesInString(fieldValue, 2)));
        docScorer.queryField(fieldMapping.getFieldHeader(), fieldValue, weight, scoreIfNull);
    }
}
