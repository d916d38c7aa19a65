/*
 * Sends a parameter-universe definition to the server's plugin endpoint with a POST and wraps only
 * the HTTP status code of the reply, leaving the response body unread. The server type picks the
 * client: ELASTICSEARCH uses the Elasticsearch REST client, and every other type falls to the
 * OpenSearch client with the same method, path and body.
 */
package com.nordeno.identity.data.actions.parameters;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

import lombok.Data;

import org.elasticsearch.client.Response;

@Data
public class CreateParameterUniverseAction {
    private int statusCode;

    public CreateParameterUniverseAction(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public static CreateParameterUniverseAction submit(DataClientService dataClientService,
                                                       Server server, String parameterUniverse) throws IOException
    {
        // Both branches return through the same constructor, so callers see only a status code
        // whichever client served the request.
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            Response response = dataClientService.getESRestClient(server)
                    .performLowLevelRequest("POST", "/rni_plugin/_parameter_universe",
                            parameterUniverse);
            return new CreateParameterUniverseAction(response.getStatusLine().getStatusCode());
        }
        else // Opensearch
        {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("POST", "/rni_plugin/_parameter_universe",
                            parameterUniverse);
            return new CreateParameterUniverseAction(response.getStatusLine().getStatusCode());
        }
    }
}
