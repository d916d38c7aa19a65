/*
 * Reads the plugin's current settings with a GET to its settings endpoint. It returns the status
 * code and, on success, the body deserialized directly into a profile-to-parameter map.
 * parseResponse handles both client branches the same way. Here the body maps straight onto
 * ParameterProfilesMapRB, with no per-hit grouping of search results.
 */
package com.nordeno.identity.data.actions.parameters;

import com.nordeno.identity.common.beans.rest.ParameterProfilesMapRB;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

import lombok.Data;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;

@Data
public class GetRNISettingsAction {
    private int statusCode;
    /**
     * Null when the status code is not 200.
     */
    private ParameterProfilesMapRB parameterProfilesMap;

    public GetRNISettingsAction(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public GetRNISettingsAction(int statusCode, ParameterProfilesMapRB parameterProfilesMap)
    {
        this.statusCode = statusCode;
        this.parameterProfilesMap = parameterProfilesMap;
    }

    public static GetRNISettingsAction submit(DataClientService dataClientService,
                                              Server server) throws IOException
    {
        // ELASTICSEARCH selects the Elasticsearch client; every other server type, not only
        // OpenSearch, takes the else branch.
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            Response response = dataClientService.getESRestClient(server)
                    .performLowLevelRequest("GET", "/rni_plugin/_get_settings");
            return parseResponse(dataClientService, response.getStatusLine().getStatusCode(), response.getEntity());
        }
        else // Opensearch
        {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("GET", "/rni_plugin/_get_settings");
            return parseResponse(dataClientService, response.getStatusLine().getStatusCode(), response.getEntity());
        }
    }

    private static GetRNISettingsAction parseResponse(DataClientService dataClientService,
                                                      int statusCode, HttpEntity entity) throws IOException
    {
        // Any non-200 status, including other success codes, returns early with no body read and
        // no map.
        if (statusCode != 200) {
            return new GetRNISettingsAction(statusCode);
        }
        String body = dataClientService.getStringBody(entity);

        ParameterProfilesMapRB profiles = dataClientService.parseJsonStringToObject(ParameterProfilesMapRB.class, body);
        return new GetRNISettingsAction(statusCode, profiles);
    }

}
