/*
 * Deletes a named parameter universe by issuing a DELETE to the plugin's parameter-universe path
 * with the name appended, and returns just the reply's HTTP status code. Servers typed
 * ELASTICSEARCH go through the Elasticsearch client, and any other type is sent through the
 * OpenSearch client, so the result looks the same to the caller either way.
 */
package com.nordeno.identity.data.actions.parameters;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

import lombok.Data;

import org.elasticsearch.client.Response;

@Data
public class DeleteParameterUniverseAction {
    private int statusCode;

    public DeleteParameterUniverseAction(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public static DeleteParameterUniverseAction submit(DataClientService dataClientService,
                                                       Server server, String parameterUniverseName) throws IOException
    {
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            // The name is appended to the path exactly as passed in, and no request body is sent.
            Response response = dataClientService.getESRestClient(server)
                    .performLowLevelRequest("DELETE", "/rni_plugin/_parameter_universe/" + parameterUniverseName);
            return new DeleteParameterUniverseAction(response.getStatusLine().getStatusCode());
        }
        else // Opensearch
        {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("DELETE", "/rni_plugin/_parameter_universe/" + parameterUniverseName);
            return new DeleteParameterUniverseAction(response.getStatusLine().getStatusCode());
        }
    }
}
