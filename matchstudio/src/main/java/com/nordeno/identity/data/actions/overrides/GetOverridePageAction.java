/*
 * Fetches one page of distinct (token, language code) pairs from the basis_overrides index. It
 * lists one side of each override pair, limited to overrides between the two languages of
 * langPairCode in either direction, and optionally to tokens that match a filter. submit picks the
 * Elasticsearch or OpenSearch builder from the server type and posts the JSON body to the index's
 * _search endpoint with the matching low-level client. parseResponse turns the composite
 * aggregation buckets into the tokens list. Paging resumes by key: a caller passes the last pair
 * of the previous page as lastResult, and the aggregation continues after it.
 */
package com.nordeno.identity.data.actions.overrides;

import com.basistech.esbundle.lucene.queryparser.classic.QueryParserBase;
import com.nordeno.identity.common.beans.rest.TokenWithLangCode;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.SearchResponseMS;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentFactory;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public final class GetOverridePageAction {

    /**
     * Name of the composite aggregation; because the request sends typed_keys=true, the response
     * keys it as "composite#distinct_tokens", which is the key parseResponse looks up.
     */
    private static final String DISTINCT_TOKENS = "distinct_tokens";

    /**
     * Pairs of one page in bucket order, sorted by ascending token; the last element is what a
     * caller passes back as lastResult to get the next page.
     */
    private List<TokenWithLangCode> tokens;

    public static GetOverridePageAction submit(final DataClientService dataClientService,
                                               final Server server,
                                               final String langPairCode,
                                               final String filter,
                                               final boolean prefixOnly,
                                               final boolean useFirstToken,
                                               final TokenWithLangCode lastResult,
                                               final int pageSize)
            throws IOException {

        // useFirstToken selects which side of an override pair is listed: true reads token1/lang1,
        // false reads token2/lang2, and the same two fields drive both the filter and the
        // aggregation.
        var tokenField = useFirstToken ? "token1" : "token2";
        var langField = useFirstToken ? "lang1" : "lang2";

        final var indexName = "basis_overrides";
        final var endpoint = "/_search?typed_keys=true&max_concurrent_shard_requests=5&" +
                "search_type=query_then_fetch&batched_reduce_size=512";
        final var type = server.getServerType();
        String request;

        // Any server type other than ELASTICSEARCH takes the OpenSearch branch; both branches
        // build equivalent bodies with their own client libraries and share parseResponse.
        if (type == ServerTypeEnum.ELASTICSEARCH) {
            request = buildQueryES(langPairCode, filter, prefixOnly, lastResult, pageSize, tokenField, langField);
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest("POST", indexName + endpoint, request);
            return parseResponse(dataClientService, response.getEntity(), response.getStatusLine().getStatusCode());
        } else {
            request = buildQueryOS(langPairCode, filter, prefixOnly, lastResult, pageSize, tokenField, langField);
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server).performLowLevelRequest("POST", indexName + endpoint, request);
            return parseResponse(dataClientService, response.getEntity(), response.getStatusLine().getStatusCode());
        }
    }

    private static GetOverridePageAction parseResponse(final DataClientService dataClientService, final HttpEntity entity, int statusCode) throws IOException {
        // Any status other than 200 raises MatchConfigurationException before the body is read.
        if (statusCode != 200) {
            throw new MatchConfigurationException("Error encountered when fetching override tokens.");
        }

        final var response = dataClientService.parseJsonStringToObject(SearchResponseMS.class, dataClientService.getStringBody(entity));

        // Each bucket key is a map keyed by the two source names set in the query builders,
        // "token" and "langCode"; String.valueOf turns a missing entry into the text "null" rather
        // than a null field.
        final var result = response.aggregations.get("composite#"+DISTINCT_TOKENS).buckets.stream().map(bucket -> {
            final Map<String, String> key = (Map<String, String>) bucket.key;

            return TokenWithLangCode.builder()
                    .token(String.valueOf(key.get("token")))
                    .langCode(String.valueOf(key.get("langCode"))).build();
        }).toList();

        return new GetOverridePageAction(result);
    }

    private static String buildQueryES(String langPairCode, String filter, boolean prefixOnly, TokenWithLangCode lastResult, int pageSize, String tokenField, String langField) throws IOException {
        // langPairCode must hold two codes joined by an underscore, e.g. "eng_spa" gives ["eng",
        // "spa"]; with fewer than two parts the indexing below throws, and extra parts are
        // ignored.
        final var langCodes = langPairCode.split("_");
        final var languagesMatchOneWay = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("lang1", langCodes[0]))
                .must(QueryBuilders.termQuery("lang2", langCodes[1]));
        final var languagesMatchOtherWay = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("lang1", langCodes[1]))
                .must(QueryBuilders.termQuery("lang2", langCodes[0]));

        // A bool query with only should clauses needs at least one of them to match, so an
        // override stored as eng/spa or as spa/eng qualifies.
        final var languagesMatch = QueryBuilders.boolQuery()
                .should(languagesMatchOneWay)
                .should(languagesMatchOtherWay);

        var passesAllChecks = languagesMatch;

        // With a null filter the query is only the language match.
        if (filter != null) {
            // Escaping makes query-string operators literal, and each space is backslash-escaped
            // so a multi-word filter stays one term: filter "de la" becomes "de\ la", and prefix
            // mode searches "de\ la*".
            final var escapedFilter = QueryParserBase.escape(filter).replace(" ", "\\ ");
            // The filter "0-9" becomes a regular expression for tokens that start with a digit.
            // Any other filter becomes a trailing-wildcard prefix search, or a wildcard on both
            // ends when prefixOnly is false.
            final var prefixQuery = "0-9".equals(filter) ? "/[0-9].*/" : escapedFilter + "*";
            final var fullSearchQuery = "*" + escapedFilter + "*";

            passesAllChecks = QueryBuilders.boolQuery()
                    .must(languagesMatch)
                    .must(QueryBuilders.queryStringQuery(prefixOnly ? prefixQuery : fullSearchQuery)
                            .field(tokenField));
        }

        // Two sources make each bucket one distinct token with its language code, so the same
        // token in two languages yields two entries; size caps the buckets per page at pageSize.
        final var distinctTokenLangPairs = AggregationBuilders.composite(DISTINCT_TOKENS,
                        List.of(
                                new TermsValuesSourceBuilder("token").field(tokenField).order("asc"),
                                new TermsValuesSourceBuilder("langCode").field(langField))
                ).size(pageSize);

        // aggregateAfter resumes after the given key, so lastResult must come from the previous
        // page built with the same other arguments, or the page boundary no longer lines up.
        if (lastResult != null) {
            distinctTokenLangPairs.aggregateAfter(Map.of(
                    "token", lastResult.getToken(),
                    "langCode", lastResult.getLangCode()));
        }

        // size 0 suppresses hits, since only the aggregation buckets are read.
        try (final var xcb = XContentFactory.jsonBuilder()) {
            xcb.startObject()
                    .field("size", 0)
                    .field("query", passesAllChecks);

            // The composite builder writes only its own named object, so it must be wrapped in an
            // "aggregations" object.
            xcb.startObject("aggregations");
            distinctTokenLangPairs.toXContent(xcb, ToXContent.EMPTY_PARAMS);
            xcb.endObject();
            xcb.endObject();

            return Strings.toString(xcb);
        }
    }

    /**
     * Mirrors buildQueryES with OpenSearch classes; both builders must change together so the two
     * server types return the same pages.
     */
    private static String buildQueryOS(String langPairCode, String filter, boolean prefixOnly, TokenWithLangCode lastResult, int pageSize, String tokenField, String langField) throws IOException {
        final var langCodes = langPairCode.split("_");
        final var languagesMatchOneWay = org.opensearch.index.query.QueryBuilders.boolQuery()
                .must(org.opensearch.index.query.QueryBuilders.termQuery("lang1", langCodes[0]))
                .must(org.opensearch.index.query.QueryBuilders.termQuery("lang2", langCodes[1]));
        final var languagesMatchOtherWay = org.opensearch.index.query.QueryBuilders.boolQuery()
                .must(org.opensearch.index.query.QueryBuilders.termQuery("lang1", langCodes[1]))
                .must(org.opensearch.index.query.QueryBuilders.termQuery("lang2", langCodes[0]));

        final var languagesMatch = org.opensearch.index.query.QueryBuilders.boolQuery()
                .should(languagesMatchOneWay)
                .should(languagesMatchOtherWay);

        var passesAllChecks = languagesMatch;

        if (filter != null) {
            final var escapedFilter = com.basistech.osbundle.lucene.queryparser.classic.QueryParserBase.escape(filter).replace(" ", "\\ ");
            final var prefixQuery = "0-9".equals(filter) ? "/[0-9].*/" : escapedFilter + "*";
            final var fullSearchQuery = "*" + escapedFilter + "*";

            passesAllChecks = org.opensearch.index.query.QueryBuilders.boolQuery()
                    .must(languagesMatch)
                    .must(org.opensearch.index.query.QueryBuilders.queryStringQuery(prefixOnly ? prefixQuery : fullSearchQuery)
                            .field(tokenField));
        }

        final var distinctTokenLangPairs = org.opensearch.search.aggregations.AggregationBuilders.composite(DISTINCT_TOKENS,
                        List.of(
                                new org.opensearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder("token").field(tokenField).order("asc"),
                                new org.opensearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder("langCode").field(langField))
                ).size(pageSize);

        if (lastResult != null) {
            distinctTokenLangPairs.aggregateAfter(Map.of(
                    "token", lastResult.getToken(),
                    "langCode", lastResult.getLangCode()));
        }

        try (final var xcb = org.opensearch.common.xcontent.XContentFactory.jsonBuilder()) {
            xcb.startObject()
                    .field("size", 0)
                    .field("query", passesAllChecks);

            xcb.startObject("aggregations");
            distinctTokenLangPairs.toXContent(xcb, org.opensearch.core.xcontent.ToXContent.EMPTY_PARAMS);
            xcb.endObject();
            xcb.endObject();

            return xcb.toString();
        }
    }
}
