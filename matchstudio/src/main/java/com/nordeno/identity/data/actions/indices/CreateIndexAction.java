/*
 * Creates an index from caller-supplied mapping JSON plus shard and replica counts, on
 * Elasticsearch or OpenSearch. Both branches build the same body, with a "mappings" object and a
 * "settings" object, and send it as a PUT. parseResponse then turns the server's acknowledged flag
 * into the result. An IOException propagates to the caller. Any other exception in building or
 * sending is logged and reported as created=false.
 */
package com.nordeno.identity.data.actions.indices;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.CreateIndexMS;

import java.io.IOException;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.json.JSONObject;

/**
 * The type Create index action.
 */
@Slf4j
@Data
public class CreateIndexAction {

    /**
     * True only when the server's reply carried acknowledged=true; every failure path that returns
     * normally leaves it false.
     */
    private boolean created;

    /**
     * Instantiates a new Create index action.
     *
     * @param isAcknowledged whether the index creation was acknowledged
     */
    public CreateIndexAction(final boolean isAcknowledged) {
        this.created = isAcknowledged;
    }

    /**
     * Submit create index action.
     *
     * @param dataClientService the data client service
     * @param server            the server
     * @param mapping           the mapping
     * @param indexName         the index name
     * @param numberOfShards    the number of shards
     * @param numberOfReplicas  the number of replicas
     * @return the create index action
     * @throws IOException the io exception
     */
    public static CreateIndexAction submit(final DataClientService dataClientService, final Server server,
                                           final String mapping, final String indexName, final int numberOfShards,
                                           final int numberOfReplicas) throws IOException {
        // For indexName "orders" this gives "/orders?master_timeout=30s&timeout=30s".
        String endpoint = "/" + indexName + "?master_timeout=30s&timeout=30s";

        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            HttpEntity responseEntity;
            try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
                xcb.startObject();
                {
                    // The mapping string's top-level keys become the contents of "mappings". So
                    // {"properties":{"name":{"type":"text"}}} produces
                    // {"mappings":{"properties":{"name":{"type":"text"}}},...}, and a mapping
                    // already wrapped in "mappings" would be nested twice.
                    xcb.startObject("mappings");
                    // Malformed mapping JSON makes JSONObject throw an unchecked exception. The
                    // generic catch below handles it, and the method returns created=false without
                    // sending any request.
                    JSONObject mappingsJson = new JSONObject(mapping);
                    xcb.mapContents(mappingsJson.toMap());
                    xcb.endObject();

                    xcb.startObject("settings");
                    Settings settings = Settings.builder().put("index.number_of_shards", numberOfShards)
                            .put("index.number_of_replicas", numberOfReplicas).build();
                    // toXContent writes its fields into the currently open object, which is why
                    // the surrounding startObject("settings") and endObject are needed.
                    settings.toXContent(xcb, ToXContent.EMPTY_PARAMS);
                    xcb.endObject();
                }
                xcb.endObject();
                String body = Strings.toString(xcb);

                Response response = dataClientService.getESRestClient(server).performLowLevelRequest(
                        "PUT", endpoint, body);
                responseEntity = response.getEntity();
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
                // This catch covers any non-IOException thrown in the try block, from building the
                // body or from the request call.
                log.info("Failed to create Elasticsearch index request body:", ex);
                return new CreateIndexAction(false);
            }
            // A response without an entity counts as not created rather than being parsed.
            return responseEntity == null ? new CreateIndexAction(false)
                    : parseResponse(dataClientService, responseEntity);
        } else {
            // Same body layout and error handling as the Elasticsearch branch, built with the
            // OpenSearch XContent and Settings classes.
            HttpEntity responseEntity;
            try (org.opensearch.core.xcontent.XContentBuilder xcb =
                         org.opensearch.common.xcontent.XContentFactory.jsonBuilder()) {
                xcb.startObject();
                {
                    xcb.startObject("mappings");
                    JSONObject mappingsJson = new JSONObject(mapping);
                    xcb.mapContents(mappingsJson.toMap());
                    xcb.endObject();

                    xcb.startObject("settings");
                    org.opensearch.common.settings.Settings settings =
                            org.opensearch.common.settings.Settings.builder()
                                    .put("index.number_of_shards", numberOfShards)
                                    .put("index.number_of_replicas", numberOfReplicas).build();
                    settings.toXContent(xcb, org.opensearch.core.xcontent.ToXContent.EMPTY_PARAMS);
                    xcb.endObject();
                }
                xcb.endObject();
                String body = xcb.toString();

                org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                        .performLowLevelRequest("PUT", endpoint, body);
                responseEntity = response.getEntity();
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
                log.info("Failed to create Opensearch index request body:", ex);
                return new CreateIndexAction(false);
            }
            return responseEntity == null ? new CreateIndexAction(false)
                    : parseResponse(dataClientService, responseEntity);
        }
    }

    private static CreateIndexAction parseResponse(final DataClientService dataClientService, final HttpEntity entity)
            throws IOException {

        CreateIndexMS responseObject = dataClientService.parseJsonStringToObject(CreateIndexMS.class,
                dataClientService.getStringBody(entity));
        // Only the acknowledged field of CreateIndexMS decides the result.
        return new CreateIndexAction(responseObject.acknowledged);
    }
}
