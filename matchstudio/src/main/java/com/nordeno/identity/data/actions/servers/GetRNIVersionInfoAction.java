/*
 * Looks up two version strings on an Elasticsearch or OpenSearch server: the one returned by the
 * rni_plugin version endpoint and the one listed for one particular plugin in the _cat/plugins
 * output. submit runs both lookups through the client that matches the server type. Each lookup
 * sends one GET and passes a 200 body to extractVersion, which reads it according to the isSDK
 * flag. Any other status yields null for that field.
 */
package com.nordeno.identity.data.actions.servers;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.util.ElasticsearchClient;
import com.nordeno.identity.common.util.OpenSearchClient;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.PluginMS;

import java.io.IOException;

import lombok.Data;

import org.apache.http.HttpEntity;
import org.opensearch.client.Response;

@Data
public class GetRNIVersionInfoAction {
    private String rniSDKVersion;
    private String rniESVersion;

    public GetRNIVersionInfoAction(String rniSDKVersion, String rniESVersion) {
        this.rniSDKVersion = rniSDKVersion;
        this.rniESVersion = rniESVersion;
    }

    /**
     * Two separate requests are sent: the first with isSDK true fills rniSDKVersion, and the
     * second with false fills rniESVersion. A client is fetched from dataClientService for each
     * request. Any type other than ELASTICSEARCH takes the OpenSearch path.
     */
    public static GetRNIVersionInfoAction submit(DataClientService dataClientService, Server server) throws IOException {
        if(server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            return new GetRNIVersionInfoAction(
                    getVersionES(dataClientService, dataClientService.getESRestClient(server), true),
                    getVersionES(dataClientService, dataClientService.getESRestClient(server),false)
            );
        } else {
            return new GetRNIVersionInfoAction(
                    getVersionOS(dataClientService, dataClientService.getOSRestClient(server),true),
                    getVersionOS(dataClientService, dataClientService.getOSRestClient(server),false)
            );
        }
    }

    private static String getVersionOS(DataClientService dataClientService, OpenSearchClient delegate, boolean isSDK) throws IOException {
        String endpoint = isSDK ? "/rni_plugin/_get_version" : "/_cat/plugins?format=json";
        Response response = delegate.performLowLevelRequest(
                "GET",
                endpoint
        );
        // Only an exact 200 counts; any other status code that comes back returns null, not an
        // exception.
        return response.getStatusLine().getStatusCode() == 200 ?
                extractVersion(dataClientService, response.getEntity(), isSDK) : null;
    }

    private static String getVersionES(DataClientService dataClientService, ElasticsearchClient delegate, boolean isSDK) throws IOException {
        String endpoint = isSDK ? "/rni_plugin/_get_version" : "/_cat/plugins?format=json";
        org.elasticsearch.client.Response response = delegate.performLowLevelRequest(
                "GET",
                endpoint
        );
        return response.getStatusLine().getStatusCode() == 200 ?
                extractVersion(dataClientService, response.getEntity(), isSDK) : null;
    }

    private static String extractVersion(DataClientService dataClientService, HttpEntity entity, boolean isSDK) throws IOException {
        if(isSDK) {
            // The SDK endpoint answers with a "rosette_sdk_version: <version>" line
            return dataClientService.getStringBody(entity).replace("rosette_sdk_version: ", "");
        } else {
            // The body is a JSON array of plugin entries, and the first entry whose component
            // equals the constant wins. For example, [{component:"x",version:"1"},{component:<that
            // name>,version:"2"}] gives "2". Putting the literal first keeps a null component from
            // throwing.
            PluginMS[] plugins = dataClientService.parseJsonStringToObject(PluginMS[].class,
                    dataClientService.getStringBody(entity));
            for(PluginMS plugin : plugins) {
                if("babel-street-match".equals(plugin.component)) {
                    return plugin.version;
                }
            }
            // Null when no entry matches, the same result a non-200 answer gives.
            return null;
        }
    }
}
