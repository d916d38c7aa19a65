/*
 * Asks an Elasticsearch or OpenSearch server, chosen by its server type, which plugins it has
 * installed, and reports whether one of them has the given component name. submit sends the
 * listing request through the matching low-level client and passes the body to doesPluginExist,
 * which parses and searches it; the answer is wrapped in an instance holding only the boolean
 * flag.
 */
package com.nordeno.identity.data.actions.servers;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.PluginMS;

import java.io.IOException;
import java.util.Arrays;

import lombok.Data;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;

@Data
public class PluginExistsAction {

    private boolean pluginExists;

    public PluginExistsAction(boolean pluginExists) {
        this.pluginExists = pluginExists;
    }

    public static PluginExistsAction submit(DataClientService dcs, Server server, String pluginName) throws IOException {

        // Every server type other than ELASTICSEARCH takes the OpenSearch branch.
        boolean isES = server.getServerType() == ServerTypeEnum.ELASTICSEARCH;

        if (isES) {
            // The h and format parameters ask for a JSON array with only the version and component
            // columns, which is what PluginMS is read from.
            Response response = dcs.getESRestClient(server).performLowLevelRequest("GET", "/_cat/plugins?h=version,component&format=json");
            int status = response.getStatusLine().getStatusCode();

            // A non-200 reply is reported as the plugin being absent rather than as an error, and
            // its body is not read.
            if (status != 200) {
                return new PluginExistsAction(false);
            }
            return new PluginExistsAction(doesPluginExist(dcs, response.getEntity(), pluginName));
        } else {
            org.opensearch.client.Response response = dcs.getOSRestClient(server).performLowLevelRequest("GET", "/_cat/plugins?h=version,component&format=json");
            int status = response.getStatusLine().getStatusCode();

            if (status != 200) {
                return new PluginExistsAction(false);
            }
            return new PluginExistsAction(doesPluginExist(dcs, response.getEntity(), pluginName));

        }
    }

    private static boolean doesPluginExist(DataClientService dcs, HttpEntity entity, String pluginName) throws IOException {


        PluginMS[] plugins = dcs.parseJsonStringToObject(PluginMS[].class, dcs.getStringBody(entity));
        // The match is exact and case-sensitive on component, so "analysis-icu" finds an entry
        // with component "analysis-icu" but not "Analysis-ICU". An empty array yields false.
        return Arrays.stream(plugins).anyMatch(plugin -> pluginName.equals(plugin.component));
    }
}
