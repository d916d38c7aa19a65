/*
 * Checks whether a given stop word already exists for a language in the basis_stopwords index on
 * an Elasticsearch or an OpenSearch server. submit builds the search body with the client library
 * that matches the server type and passes the raw entity to parseResponse, which reports that the
 * word exists when the total hit count is above zero. The word is matched as a whole term, with
 * its wildcard characters escaped so that they are taken literally.
 */
package com.nordeno.identity.data.actions.stopwords;

import com.nordeno.identity.common.beans.rest.SingleStopWordRequest;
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
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

@Data
public class StopWordExistsAction {

    /**
     * HTTP status of the search. Callers must check it, since a failed search leaves
     * stopWordExists false, the same value as a word that was not found.
     */
    private int statusCode;

    private boolean stopWordExists;

    public StopWordExistsAction(int statusCode) {
        this.statusCode = statusCode;
    }

    public StopWordExistsAction(int statusCode, boolean stopWordExists) {
        this.statusCode = statusCode;
        this.stopWordExists = stopWordExists;
    }

    /**
     * Any server type other than ELASTICSEARCH takes the OpenSearch branch. Both branches post to
     * plain _search with no extra parameters and share parseResponse.
     */
    public static StopWordExistsAction submit(DataClientService dataClientService, Server server, SingleStopWordRequest singleStopWordRequest) throws IOException {
        String indexName = "basis_stopwords";
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            String stopWordExistsSourceBuilderES = buildStopWordExistsSourceBuilderES(singleStopWordRequest);
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest("POST", indexName + "/_search", stopWordExistsSourceBuilderES);
            return parseResponse(dataClientService, response.getEntity(), response.getStatusLine().getStatusCode());
        } else {
            String stopWordExistsSourceBuilderOS = buildStopWordExistsSourceBuilderOS(singleStopWordRequest);
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server).performLowLevelRequest("POST", indexName + "/_search", stopWordExistsSourceBuilderOS);
            return parseResponse(dataClientService, response.getEntity(), response.getStatusLine().getStatusCode());
        }
    }

    private static StopWordExistsAction parseResponse(DataClientService dataClientService, HttpEntity entity, int statusCode) throws IOException {
        if (statusCode != HttpStatus.SC_OK) {
            return new StopWordExistsAction(statusCode);
        }

        SearchResponseMS searchResponse = dataClientService.parseJsonStringToObject(SearchResponseMS.class, dataClientService.getStringBody(entity));
        // Only the total is read, not the hits themselves, so any matching row, whatever its
        // entity type or stopword type, counts as the word existing.
        return new StopWordExistsAction(statusCode, searchResponse.hits.total.value.intValue() > 0);
    }

    /**
     * lang is matched with a match query and stopword with a wildcard query that has no leading or
     * trailing wildcard, so it matches the whole stored term rather than a part of it.
     */
    private static String buildStopWordExistsSourceBuilderES(SingleStopWordRequest singleStopWordRequest) throws IOException {
        BoolQueryBuilder boolQuery = new BoolQueryBuilder();
        boolQuery.must(QueryBuilders.matchQuery("lang", singleStopWordRequest.getLangCode()));
        boolQuery.must(QueryBuilders.wildcardQuery("stopword", escapeWildcardCharacters(singleStopWordRequest.getStopWord())));

        try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
            xcb.startObject()
                    .field("query", boolQuery)
                    .field("size", Integer.MAX_VALUE)
                    .endObject();
            return Strings.toString(xcb);
        }
    }

    /**
     * Mirrors the Elasticsearch builder with OpenSearch classes; the two must stay in step.
     */
    private static String buildStopWordExistsSourceBuilderOS(SingleStopWordRequest singleStopWordRequest) throws IOException {
        org.opensearch.index.query.BoolQueryBuilder boolQuery = new org.opensearch.index.query.BoolQueryBuilder();
        boolQuery.must(org.opensearch.index.query.QueryBuilders.matchQuery("lang", singleStopWordRequest.getLangCode()));
        boolQuery.must(org.opensearch.index.query.QueryBuilders.wildcardQuery("stopword", escapeWildcardCharacters(singleStopWordRequest.getStopWord())));

        try (org.opensearch.core.xcontent.XContentBuilder xcb = org.opensearch.common.xcontent.XContentFactory.jsonBuilder()) {
            xcb.startObject()
                    .field("query", boolQuery)
                    .field("size", Integer.MAX_VALUE)
                    .endObject();
            return xcb.toString();
        }
    }

    /**
     * Escapes the two wildcard metacharacters. For example, the stop word 'a*b?' becomes the
     * pattern a\*b\? and matches only that literal text, not any word that starts with 'a'.
     */
    private static String escapeWildcardCharacters(String string) {
        return string
                .replace("?", "\\?")
                .replace("*", "\\*");
    }
}
