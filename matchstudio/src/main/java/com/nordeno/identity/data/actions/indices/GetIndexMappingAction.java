package com.nordeno.identity.data.actions.indices;

import com.nordeno.identity.common.beans.rest.FieldMappingRB;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.MappingInfoMS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;
import org.json.JSONObject;

/**
 * The type Get index mapping action.
 */
@Slf4j
@Data
public class GetIndexMappingAction {

    private List<FieldMappingRB> mappings;
    private Map<String, Object> rawMappings;

    /**
     * Instantiates a new Get index mapping action.
     *
     * @param mappings    the mappings
     * @param rawMappings the raw mappings
     */
    public GetIndexMappingAction(final List<FieldMappingRB> mappings, final Map<String, Object> rawMappings) {
        this.mappings = mappings;
        this.rawMappings = rawMappings;
    }

    /**
     * Submit get index mapping action.
     *
     * @param dataClientService the data client service
     * @param server            the server
     * @param indexName         the index name
     * @return the get index mapping action
     * @throws IOException the io exception
     */
    public static GetIndexMappingAction submit(final DataClientService dataClientService, final Server server,
                                               final String indexName) throws IOException {
        // master_timeout caps the wait for the master node at 30 seconds.
        String endpoint = "/" + indexName + "/_mapping?master_timeout=30s";

        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest(
                    "GET", endpoint);
            return parseResponse(dataClientService, response.getEntity(), indexName);
        } else {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("GET", endpoint);
            return parseResponse(dataClientService, response.getEntity(), indexName);
        }
    }

    private static GetIndexMappingAction parseResponse(final DataClientService dataClientService,
                                                       final HttpEntity entity, final String indexName)
            throws IOException {
        List<FieldMappingRB> fieldMappings = new ArrayList<>();
        String responseString = dataClientService.getStringBody(entity);
        // The response is keyed by the concrete index name. When the name passed in is not
        // that key, e.g. an alias, the first concrete index entry is used.
        JSONObject responseObject = new JSONObject(responseString);
        Object indexObject = responseObject.has(indexName) ? responseObject.get(indexName)
                : responseObject.get(responseObject.keys().next());

        // Parse the index entry to get mappings and nested properties
        MappingInfoMS indexEntry = dataClientService.parseJsonStringToObject(MappingInfoMS.class,
                indexObject.toString());

        // Now check for "mappings" and then "properties"
        // Access "properties" if present
        MappingInfoMS.PropertiesMS mappings = indexEntry.mappings;
        Map<String, Object> properties = mappings.properties;

        // Without properties the field list stays empty and rawMappings holds "properties" mapped
        // to null.
        if (properties != null) {
            extractFields(properties, fieldMappings, null);
        }

        if (fieldMappings.isEmpty()) {
            log.warn("No field mappings found for index: {}", indexName);
        }

        // Wraps properties under the same "properties" key the mapping string of CreateIndexAction
        // uses.
        Map<String, Object> rawMappings = new HashMap<>();
        rawMappings.put("properties", properties);

        return new GetIndexMappingAction(fieldMappings, rawMappings);
    }

    /**
     * Walks the mapping depth-first and records each field that has a string "type", named by its
     * dotted path. For example
     * {"name":{"type":"text"},"address":{"properties":{"city":{"type":"keyword"}}}} gives
     * name=text and address.city=keyword. "address" is not listed because it has no type.
     */
    private static void extractFields(final Map<String, Object> properties,
                                      final List<FieldMappingRB> fieldMappings,
                                      final String parentPath) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String fieldName = entry.getKey();
            Object value = entry.getValue();

            // Entries that are not objects carry no field definition and are skipped.
            if (!(value instanceof Map<?, ?>)) {
                continue;
            }

            @SuppressWarnings("unchecked")
            final Map<String, Object> fieldProps = (Map<String, Object>) value;

            // A null or empty parentPath marks the top level, so names there get no leading dot.
            String fullPath = (parentPath == null || parentPath.isEmpty()) ? fieldName : (parentPath + "." + fieldName);

            Object type = fieldProps.get("type");
            // A field with both a type and properties, such as a nested field, is listed itself
            // and its children are then visited too.
            if (type instanceof String) {
                fieldMappings.add(FieldMappingRB.builder()
                        .name(fullPath)
                        .type((String) type)
                        .build());
            }

            // Only "properties" is followed. Sub-fields under any other key are not collected.
            Object nestedProps = fieldProps.get("properties");
            if (nestedProps instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                final Map<String, Object> nested = (Map<String, Object>) nestedProps;
                extractFields(nested, fieldMappings, fullPath);
            }
        }
    }
}
