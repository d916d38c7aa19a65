/*
 * Counts the distinct stop words stored for one language in the basis_stopwords index on an
 * Elasticsearch or an OpenSearch server. submit builds a search body with the client library that
 * matches the server type, posts it, and passes the raw entity to parseResponse. The body asks for
 * no hits, only a terms aggregation over stopword. The count is the number of buckets returned, so
 * a word stored in several rows counts once.
 */
package com.nordeno.identity.data.actions.stopwords;

import com.basistech.util.LanguageCode;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.SearchResponseMS;

import java.io.IOException;

import lombok.Data;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.elasticsearch.client.Response;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

@Data
public class GetStopWordCountPerLangAction {

    /**
     * The response key of the aggregation is this name prefixed with its type. It must match the
     * name given to the terms aggregation in both builders, where it is written out as a literal.
     */
    private static final String STOP_WORD_LANG_COUNT = "lang_count";

    /**
     * HTTP status of the search; when it is not 200, count is left at 0.
     */
    private int statusCode;

    /**
     * Number of distinct stopword values matching the query, not the number of stored rows.
     */
    private long count;

    public GetStopWordCountPerLangAction(int statusCode) {
        this.statusCode = statusCode;
    }

    public GetStopWordCountPerLangAction(int statusCode, long count) {
        this.statusCode = statusCode;
        this.count = count;
    }

    /**
     * Any server type other than ELASTICSEARCH goes to OpenSearch. The two builders produce
     * equivalent bodies, so a query change belongs in both.
     */
    public static GetStopWordCountPerLangAction submit(DataClientService dataClientService, Server server, String langCode) throws IOException {
        String indexName = "basis_stopwords";
        // typed_keys=true is what makes the aggregation come back under the key sterms#lang_count
        // that parseResponse reads.
        String query_string = "/_search?typed_keys=true&max_concurrent_shard_requests=5&search_type=query_then_fetch&batched_reduce_size=512";
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            String stopWordCountSourceBuilder = buildStopWordCountSourceBuilderES(langCode);
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest("POST", indexName +query_string, stopWordCountSourceBuilder);
            int statusCode = response.getStatusLine().getStatusCode();
            return parseResponse(dataClientService, response.getEntity(), statusCode);
        }
        String stopWordCountSourceBuilder = buildStopWordCountSourceBuilderOS(langCode);
        org.opensearch.client.Response response = dataClientService.getOSRestClient(server).performLowLevelRequest("POST", indexName +query_string, stopWordCountSourceBuilder);
        int statusCode = response.getStatusLine().getStatusCode();
        return parseResponse(dataClientService, response.getEntity(), statusCode);
    }

    private static GetStopWordCountPerLangAction parseResponse(DataClientService dataClientService, HttpEntity entity, int statusCode) throws IOException {
        if (statusCode != HttpStatus.SC_OK) {
            return new GetStopWordCountPerLangAction(statusCode);
        }
        SearchResponseMS response = dataClientService.parseJsonStringToObject(SearchResponseMS.class,dataClientService.getStringBody(entity));
        // With typed_keys, a terms aggregation on a string field is keyed as sterms followed by
        // its name. For example, rows for 'the', 'the' and 'of' give two buckets and a count of 2.
        long numBuckets = response.aggregations.get("sterms#" + STOP_WORD_LANG_COUNT).buckets.size();
        return new GetStopWordCountPerLangAction(statusCode, numBuckets);
    }
    private static String buildStopWordCountSourceBuilderES(String langCode) throws IOException {
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("lang", langCode));

        // Adds additional should queries on entity type for english and chinese langcodes
        if (LanguageCode.ENGLISH.ISO639_3().equals(langCode) || LanguageCode.CHINESE.ISO639_3().equals(langCode)) {
            // langCode is compared with the ISO 639-3 forms of the two languages, so these clauses
            // are added only when the code is given in that three-letter form.
            String entityTypeField = "entity_type";
            boolQueryBuilder = boolQueryBuilder
                    .should(QueryBuilders.termQuery(entityTypeField, 65536))
                    .should(QueryBuilders.termQuery(entityTypeField, 131072))
                    .should(QueryBuilders.termQuery(entityTypeField, 196608));
        }

        // A terms aggregation returns 10 buckets by default; a size of Integer.MAX_VALUE keeps the
        // bucket list, and so the count, from being capped at that number.
        TermsAggregationBuilder aggregationBuilder = AggregationBuilders.terms("lang_count")
                .field("stopword")
                .size(Integer.MAX_VALUE);

        // A size of 0 returns no hits, since only the aggregation's bucket count is read.
        try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
            xcb.startObject()
                    .field("query", boolQueryBuilder)
                    .field("size", 0);
            // The aggregation writes itself as one named entry, so it is wrapped in an explicit
            // aggregations object before the outer object is closed.
            xcb.startObject("aggregations");
            aggregationBuilder.toXContent(xcb, ToXContent.EMPTY_PARAMS);
            xcb.endObject();
            xcb.endObject();

            return Strings.toString(xcb);
        }
    }

    /**
     * Mirrors the Elasticsearch builder with OpenSearch classes, including the same entity_type
     * clauses and the same unbounded bucket size.
     */
    private static String buildStopWordCountSourceBuilderOS(String langCode) throws IOException {
        org.opensearch.index.query.BoolQueryBuilder boolQueryBuilder = org.opensearch.index.query.QueryBuilders.boolQuery()
                .must(org.opensearch.index.query.QueryBuilders.termQuery("lang", langCode));

        // Adds additional should queries on entity type for english and chinese langcodes
        if (LanguageCode.ENGLISH.ISO639_3().equals(langCode) || LanguageCode.CHINESE.ISO639_3().equals(langCode)) {
            String entityTypeField = "entity_type";
            boolQueryBuilder = boolQueryBuilder
                    .should(org.opensearch.index.query.QueryBuilders.termQuery(entityTypeField, 65536))
                    .should(org.opensearch.index.query.QueryBuilders.termQuery(entityTypeField, 131072))
                    .should(org.opensearch.index.query.QueryBuilders.termQuery(entityTypeField, 196608));
        }

        org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder aggregationBuilder = org.opensearch.search.aggregations.AggregationBuilders.terms("lang_count")
                .field("stopword")
                .size(Integer.MAX_VALUE);

        try (org.opensearch.core.xcontent.XContentBuilder xcb = org.opensearch.common.xcontent.XContentFactory.jsonBuilder()) {
            xcb.startObject()
                    .field("query", boolQueryBuilder)
                    .field("size", 0);
            xcb.startObject("aggregations");
            aggregationBuilder.toXContent(xcb, org.opensearch.core.xcontent.ToXContent.EMPTY_PARAMS);
            xcb.endObject();
            xcb.endObject();

            return xcb.toString();
        }
    }
}
