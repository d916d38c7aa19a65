/*
 * Runs one match query against an index on an Elasticsearch or OpenSearch server, as chosen by
 * server type, and keeps only the HTTP status of the search. Each server kind has its own body
 * builder because the two use separate client and xcontent libraries. Both builders produce a body
 * holding a single match query of searchTerm on searchField.
 */
package com.nordeno.identity.data.actions.servers;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

import lombok.Data;

import org.elasticsearch.client.Response;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

@Data
public class WarmUpAction {

    private int statusCode;

    public WarmUpAction(int statusCode) {
        this.statusCode = statusCode;
    }

    public static WarmUpAction submit(DataClientService dcs, Server server, String indexName, String searchField, String searchTerm) throws IOException {

        boolean isES = server.getServerType() == ServerTypeEnum.ELASTICSEARCH;

        if (isES) {
            String requestBody = buildRequestES(searchField, searchTerm);
            // The path is built by plain concatenation, so an indexName such as "people" gives
            // "people/_search". The hits in the reply are not read.
            Response response = dcs.getESRestClient(server).performLowLevelRequest("POST", indexName + "/_search", requestBody);
            return new WarmUpAction(response.getStatusLine().getStatusCode());
        } else {
            String requestBody = buildRequestOS(searchField, searchTerm);
            org.opensearch.client.Response response = dcs.getOSRestClient(server).performLowLevelRequest("POST", indexName + "/_search", requestBody);
            return new WarmUpAction(response.getStatusLine().getStatusCode());
        }
    }

    private static String buildRequestES(String searchField, String searchTerm) throws IOException {
        // try-with-resources closes the builder once its JSON text has been taken.
        try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
            MatchQueryBuilder query = QueryBuilders.matchQuery(searchField, searchTerm);
            // The body has the form {"query": {"match": {searchField: ...}}}, with searchTerm as
            // the text to match.
            xcb.startObject().field("query", query).endObject();
            return Strings.toString(xcb);
        }
    }

    private static String buildRequestOS(String searchField, String searchTerm) throws IOException {
        try (org.opensearch.core.xcontent.XContentBuilder xcb = org.opensearch.common.xcontent.XContentFactory.jsonBuilder()) {
            org.opensearch.index.query.MatchQueryBuilder query = org.opensearch.index.query.QueryBuilders.matchQuery(searchField, searchTerm);
            // Produces the same body as the Elasticsearch builder, using OpenSearch classes.
            return xcb.startObject().field("query", query).endObject().toString();
        }
    }
}
