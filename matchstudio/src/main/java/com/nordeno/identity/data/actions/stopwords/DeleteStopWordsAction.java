/*
 * Removes stop word records from the basis_stopwords index by running a delete-by-query on an
 * Elasticsearch or OpenSearch server, selected by server type. submit builds a bool query of exact
 * term matches on word, type, language and, when given, entity type. It then sends the query and
 * passes the status and body to parseResponse, which reports whether at least one document was
 * deleted. The two query builders produce the same body, each with its server's own classes.
 */
package com.nordeno.identity.data.actions.stopwords;

import com.basistech.util.InvalidNamedEntityTypeNameException;
import com.basistech.util.NEConstants;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.DeleteResponseMS;

import java.io.IOException;

import lombok.Data;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

@Data
public class DeleteStopWordsAction {

    private boolean deleted;

    public DeleteStopWordsAction(boolean deleted) {
        this.deleted = deleted;
    }

    public static DeleteStopWordsAction submit(DataClientService dcs, Server server, String stopWord, String stopWordType, String langCode, EntityType entityType)
            throws IOException, InvalidNamedEntityTypeNameException {

        boolean isES = server.getServerType() == ServerTypeEnum.ELASTICSEARCH;

        // The index name and endpoint are joined with no slash between them, giving
        // "basis_stopwords/_delete_by_query?...".
        String indexName = "basis_stopwords";
        // One slice, no throttling (-1) and waiting for completion make the reply carry the final
        // deleted count that parseResponse reads. The timeout parameter is set to one minute.
        String deleteEndpoint = "/_delete_by_query?slices=1&requests_per_second=-1&wait_for_completion=true&timeout=1m";

        if (isES) {
            String requestBody = buildDeleteStopWordQueryES(stopWord, stopWordType, langCode, entityType);
            Response response = dcs.getESRestClient(server).performLowLevelRequest("POST", indexName + deleteEndpoint, requestBody);
            return parseResponse(dcs, response.getEntity(), response.getStatusLine().getStatusCode());
        } else {
            String requestBody = buildDeleteStopWordQueryOS(stopWord, stopWordType, langCode, entityType);
            org.opensearch.client.Response response = dcs.getOSRestClient(server).performLowLevelRequest("POST", indexName + deleteEndpoint, requestBody);
            return parseResponse(dcs, response.getEntity(), response.getStatusLine().getStatusCode());
        }
    }

    private static DeleteStopWordsAction parseResponse(DataClientService dcs, HttpEntity entity, int statusCode) throws IOException {

        // Any non-200 status counts as not deleted, and the body is left unparsed.
        if (statusCode != 200) {
            return new DeleteStopWordsAction(false);
        }

        DeleteResponseMS response = dcs.parseJsonStringToObject(DeleteResponseMS.class, dcs.getStringBody(entity));

        // A successful request that matched nothing reports deleted as 0, so a stop word that was
        // not present gives false.
        boolean wasDeleted = response.deleted > 0;
        return new DeleteStopWordsAction(wasDeleted);


    }

    private static String buildDeleteStopWordQueryES(String stopWord, String stopWordType, String langCode, EntityType entityType)
            throws InvalidNamedEntityTypeNameException, IOException {

        BoolQueryBuilder query;

        // Every clause is an exact term match that must hold. stopWord is HTML-unescaped first, so
        // "&amp;" is matched as "&".
        query = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("stopword", StringEscapeUtils.unescapeHtml(stopWord)))
                .must(QueryBuilders.termQuery("stopword_type", stopWordType))
                .must(QueryBuilders.termQuery("lang", langCode));

        // Without an entity type the query does not filter on entity_type, so matching records are
        // deleted whatever their entity type.
        if (entityType != null) {
            // NEConstants.parse turns the enum's name into the value compared against entity_type.
            // It can throw InvalidNamedEntityTypeNameException, which submit passes on to its
            // caller.
            query.must(QueryBuilders.termQuery("entity_type", NEConstants.parse(entityType.name())));
        }


        try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
            xcb.startObject()
                    .field("query", query)
                    .field("size", 1000)
                    .endObject();
            return Strings.toString(xcb);
        }
    }

    private static String buildDeleteStopWordQueryOS(String stopWord, String stopWordType, String langCode, EntityType entityType)
            throws InvalidNamedEntityTypeNameException, IOException {

        org.opensearch.index.query.BoolQueryBuilder query;

        // Uses the same clauses as the Elasticsearch query, including HTML-unescaping stopWord,
        // built with OpenSearch classes.
        query = org.opensearch.index.query.QueryBuilders.boolQuery()
                .must(org.opensearch.index.query.QueryBuilders.termQuery("stopword", StringEscapeUtils.unescapeHtml(stopWord)))
                .must(org.opensearch.index.query.QueryBuilders.termQuery("stopword_type", stopWordType))
                .must(org.opensearch.index.query.QueryBuilders.termQuery("lang", langCode));

        if (entityType != null) {
            query.must(org.opensearch.index.query.QueryBuilders.termQuery("entity_type", NEConstants.parse(entityType.name())));
        }

        try (org.opensearch.core.xcontent.XContentBuilder xcb = org.opensearch.common.xcontent.XContentFactory.jsonBuilder()) {
            xcb.startObject()
                    .field("query", query)
                    .field("size", 1000)
                    .endObject();
            return xcb.toString();
        }
    }
}
