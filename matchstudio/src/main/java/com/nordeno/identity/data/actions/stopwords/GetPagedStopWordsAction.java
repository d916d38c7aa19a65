/*
 * Fetches one page of a language's stop words from the basis_stopwords index on an Elasticsearch
 * or an OpenSearch server, paging by a lower bound on the stopword field rather than by offset.
 * submit builds the same search body with the client library that matches the server type, posts
 * it, and passes the raw entity to parseResponse, which turns hits into SingleStopWord values. A
 * word can be stored as several rows, one per entity type, so rows sharing word and type are
 * merged into one entry that carries all their entity types. A full page is trimmed so that no
 * word is split across two pages. A later page is asked for by passing a word as prevStopWord, and
 * only words sorting strictly after it come back.
 */
package com.nordeno.identity.data.actions.stopwords;

import com.basistech.esbundle.lucene.queryparser.classic.QueryParserBase;
import com.basistech.util.NEConstants;
import com.nordeno.identity.common.beans.rest.SingleStopWord;
import com.nordeno.identity.common.beans.rest.StopWordResponse;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.SearchResponseMS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.elasticsearch.client.Response;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

@Data
public class GetPagedStopWordsAction {

    /**
     * HTTP status of the search; any value other than 200 means no stop words were parsed.
     */
    private int statusCode;

    /**
     * Null when the status was not 200; otherwise holds the language code and the trimmed, merged
     * page of stop words.
     */
    private StopWordResponse stopWordSearchResponse;

    /**
     * Used for failed searches, which leaves the response null.
     */
    public GetPagedStopWordsAction(int statusCode) {
        this.statusCode = statusCode;
    }

    public GetPagedStopWordsAction(int statusCode, StopWordResponse stopWordResponse) {
        this.statusCode = statusCode;
        this.stopWordSearchResponse = stopWordResponse;
    }

    /**
     * Any server type other than ELASTICSEARCH takes the OpenSearch path. Both paths send an
     * equivalent body to the same endpoint and share parseResponse, so a change to the query must
     * be made in both builders. count becomes the search size, the number of rows fetched, which
     * can be larger than the number of words returned once rows are merged and trimmed.
     */
    public static GetPagedStopWordsAction submit(DataClientService dataClientService, Server server, String langCode, String query, int count, String prevStopWord) throws IOException {
        String indexName = "basis_stopwords";
        // typed_keys=true makes the response prefix aggregation names with their type; the other
        // parameters set shard concurrency, search type and reduce batching.
        String query_string = "/_search?typed_keys=true&max_concurrent_shard_requests=5&search_type=query_then_fetch&batched_reduce_size=512";
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            String stopWordSearchSourceBuilderES = buildStopWordSearchSourceBuilderES(langCode, query, count, prevStopWord);
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest("POST", indexName +query_string, stopWordSearchSourceBuilderES);
            int statusCode = response.getStatusLine().getStatusCode();
            return parseResponse(dataClientService, response.getEntity(), statusCode, langCode, count);
        }
        String stopWordSearchSourceBuilderOS = buildStopWordSearchSourceBuilderOS(langCode, query, count, prevStopWord);
        org.opensearch.client.Response response = dataClientService.getOSRestClient(server).performLowLevelRequest("POST", indexName +query_string, stopWordSearchSourceBuilderOS);
        int statusCode = response.getStatusLine().getStatusCode();
        return parseResponse(dataClientService, response.getEntity(), statusCode, langCode, count);
    }

    private static GetPagedStopWordsAction parseResponse(DataClientService dataClientService, HttpEntity entity, int statusCode, String langCode, int count) throws IOException {
        if (statusCode != HttpStatus.SC_OK) {
            return new GetPagedStopWordsAction(statusCode);
        }

        // Hits arrive sorted ascending on stopword, so the last source holds the greatest word of
        // the page, and the trimming below relies on that.
        SearchResponseMS response = dataClientService.parseJsonStringToObject(SearchResponseMS.class, dataClientService.getStringBody(entity));
        List<Map<String, Object>> sources = response.hits.hits.stream()
                .map(hit -> hit._source)
                .toList();
        // A full page may end partway through a word stored once per entity type, and the next
        // page starts after its last word, so that word's rows are left to the next page whole.
        if (sources.size() >= count) {
            // Example with count 3: rows the/PERSON, to/PERSON and to/ORGANIZATION fill the page,
            // so both 'to' rows are dropped and only 'the' is returned. If every row of a full
            // page holds the same word, the page comes back empty.
            Object lastStopWord = sources.getLast().get("stopword");
            sources = sources.stream().filter(source -> !lastStopWord.equals(source.get("stopword"))).toList();
        }
        List<SingleStopWord> stopWords = getStopWordsFromSearchResponseHits(sources);
        StopWordResponse stopWordResponse = StopWordResponse.builder()
                .langCode(langCode)
                .stopWords(stopWords)
                .build();
        return new GetPagedStopWordsAction(statusCode, stopWordResponse);
    }

    /**
     * Builds the Elasticsearch body: a must term on lang, an optional strict lower bound on
     * stopword, an optional case-insensitive contains match, a size of count and an ascending sort
     * on stopword.
     */
    private static String buildStopWordSearchSourceBuilderES(String langCode, String query, int count, String prevStopWord) throws IOException {
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        boolQueryBuilder.must(QueryBuilders.termQuery("lang", langCode));
        if (!StringUtils.isEmpty(prevStopWord)) {
            // The strict gt leaves prevStopWord itself out of the page. It only pages correctly
            // because hits are sorted ascending on the same field, so changing either side breaks
            // paging. The value is HTML-unescaped first, so "&amp;" compares as "&".
            boolQueryBuilder.must(QueryBuilders.rangeQuery("stopword").gt(StringEscapeUtils.unescapeHtml(prevStopWord)));
        }
        if (!StringUtils.isEmpty(query)) {
            // For the query 'new york', escape leaves the letters as they are and the space
            // becomes an escaped space, giving the pattern *new\ york*, so special characters and
            // spaces match literally anywhere inside the word.
            String escapedQuery = QueryParserBase.escape(query).replace(" ", "\\ ");
            boolQueryBuilder.must(QueryBuilders.wildcardQuery("stopword", "*" + escapedQuery + "*").caseInsensitive(true));
        }

        // The sort must stay on the same field and direction as the range bound above and the
        // trimming in parseResponse, or pages overlap or skip words.
        FieldSortBuilder sort = SortBuilders.fieldSort("stopword").order(SortOrder.ASC);

        try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
            xcb.startObject()
                    .field("query", boolQueryBuilder)
                    .field("size", count)
                    .array("sort", sort)
                    .endObject();
            return Strings.toString(xcb);
        }
    }

    /**
     * Mirrors the Elasticsearch builder with OpenSearch classes; the strict gt on the unescaped
     * prevStopWord and the ascending sort must stay paired here as well.
     */
    private static String buildStopWordSearchSourceBuilderOS(String langCode, String query, int count, String prevStopWord) throws IOException {
        org.opensearch.index.query.BoolQueryBuilder boolQueryBuilder = org.opensearch.index.query.QueryBuilders.boolQuery();
        boolQueryBuilder.must(org.opensearch.index.query.QueryBuilders.termQuery("lang", langCode));
        if (!StringUtils.isEmpty(prevStopWord)) {
            boolQueryBuilder.must(org.opensearch.index.query.QueryBuilders.rangeQuery("stopword").gt(StringEscapeUtils.unescapeHtml(prevStopWord)));
        }
        if (!StringUtils.isEmpty(query)) {
            String escapedQuery = com.basistech.osbundle.lucene.queryparser.classic.QueryParserBase.escape(query).replace(" ", "\\ ");
            boolQueryBuilder.must(org.opensearch.index.query.QueryBuilders.wildcardQuery("stopword", "*" + escapedQuery + "*").caseInsensitive(true));
        }

        org.opensearch.search.sort.FieldSortBuilder sort = org.opensearch.search.sort.SortBuilders.fieldSort("stopword").order(org.opensearch.search.sort.SortOrder.ASC);

        try (org.opensearch.core.xcontent.XContentBuilder xcb = org.opensearch.common.xcontent.XContentFactory.jsonBuilder()) {
            xcb.startObject()
                    .field("query", boolQueryBuilder)
                    .field("size", count)
                    .array("sort", sort)
                    .endObject();
            return xcb.toString();
        }
    }

    /**
     * Turns each source into a SingleStopWord with one or more entity types, then merges and sorts
     * them. The hit order is lost in the merge, which is why the list is sorted by word again at
     * the end.
     */
    private static List<SingleStopWord> getStopWordsFromSearchResponseHits(List<Map<String, Object>> sources) {
        List<SingleStopWord> stopWords = new ArrayList<>();
        for (Map<String, Object> source : sources) {
            SingleStopWord singleStopWord = SingleStopWord.builder()
                    .stopWord(String.valueOf(source.get("stopword")))
                    .stopWordType(String.valueOf(source.get("stopword_type")))
                    .build();
            // A row without entity_type defaults to -1 and stands for all three of PERSON,
            // ORGANIZATION and LOCATION.
            int entityTypeCode = (int) source.getOrDefault("entity_type", -1);
            if (entityTypeCode == -1) {
                singleStopWord.setEntityTypes(List.of(EntityType.PERSON, EntityType.ORGANIZATION, EntityType.LOCATION));
            } else {
                EntityType entityType;
                try {
                    // The numeric code is turned into a name that must match an EntityType
                    // constant. If it does not, valueOf throws and the row is skipped, so the row
                    // counts toward the page size but never reaches the result.
                    entityType = EntityType.valueOf(NEConstants.toString(entityTypeCode));
                } catch (IllegalArgumentException illegalArgumentException) {
                    continue;
                }
                singleStopWord.setEntityTypes(List.of(entityType));
            }
            stopWords.add(singleStopWord);
        }
        stopWords = combineStopWords(stopWords);
        stopWords.sort(Comparator.comparing(SingleStopWord::getStopWord));

        return stopWords;
    }

    /**
     * Groups by the word joined to its type with an underscore, so rows that differ only in entity
     * type merge. groupingBy yields a HashMap, so the order of the groups is arbitrary.
     */
    private static List<SingleStopWord> combineStopWords(List<SingleStopWord> stopWordsList) {
        Map<String, List<SingleStopWord>> groupedByStopWord = stopWordsList.stream()
                .collect(Collectors.groupingBy(stopWord -> stopWord.getStopWord() + "_" + stopWord.getStopWordType()));

        return groupedByStopWord.values().stream()
                .map(GetPagedStopWordsAction::combineSingleStopWords)
                .collect(Collectors.toList());
    }

    /**
     * Keeps the first row's word and type and joins all entity types, dropping repeats and keeping
     * first-seen order. For example, rows the/T/[PERSON] and the/T/[PERSON, ORGANIZATION] give
     * the/T/[PERSON, ORGANIZATION]. Each group passed in is non-empty, because groupingBy creates
     * only groups that have members.
     */
    private static SingleStopWord combineSingleStopWords(List<SingleStopWord> stopWords) {
        SingleStopWord firstStopWord = stopWords.getFirst();
        List<EntityType> combinedEntityTypes = stopWords.stream()
                .flatMap(stopWord -> stopWord.getEntityTypes().stream())
                .distinct()
                .collect(Collectors.toList());

        return new SingleStopWord(
                firstStopWord.getStopWord(),
                firstStopWord.getStopWordType(),
                combinedEntityTypes);
    }
}
