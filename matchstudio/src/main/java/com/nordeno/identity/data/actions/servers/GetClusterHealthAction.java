/*
 * Fetches shard-level cluster health from an Elasticsearch or OpenSearch server and reduces it to
 * the overall status, the unassigned shard count and a per-index map of shard statuses. submit
 * picks the client by server type and sends one request. It then hands the response body to
 * parseResponse, which builds the result with help from getIndexHealthMap.
 */
package com.nordeno.identity.data.actions.servers;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.ClusterHealthMS;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;

@Data
public class GetClusterHealthAction {
    private String clusterHealth;
    private int unassignedShards;
    private Map<String, IndexHealth> indexToHealth;

    public GetClusterHealthAction(String clusterHealth, int unassignedShards, Map<String, IndexHealth> indexToHealth) {
        this.clusterHealth = clusterHealth;
        this.unassignedShards = unassignedShards;
        this.indexToHealth = indexToHealth;
    }

    /**
     * Only ELASTICSEARCH servers use the Elasticsearch client; every other server type goes
     * through the OpenSearch client with the same query. level=shards makes the server include
     * per-index and per-shard detail, which getIndexHealthMap depends on.
     */
    public static GetClusterHealthAction submit(DataClientService dataClientService, Server server) throws IOException {
        if(server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest(
                    "GET",
                    "/_cluster/health?master_timeout=30s&level=shards&timeout=30s"
            );
            return parseResponse(dataClientService, response.getEntity());
        } else {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server).performLowLevelRequest(
                    "GET",
                    "/_cluster/health?master_timeout=30s&level=shards&timeout=30s"
            );
            return parseResponse(dataClientService, response.getEntity());
        }
    }

    private static GetClusterHealthAction parseResponse(DataClientService dataClientService, HttpEntity entity) throws IOException {
        ClusterHealthMS cluster = dataClientService.parseJsonStringToObject(ClusterHealthMS.class,
                dataClientService.getStringBody(entity));
        // Only the cluster status and the shard statuses are lower-cased; each index status keeps
        // the server's casing.
        String health = cluster.status.toLowerCase();
        int unassignedShards = cluster.unassigned_shards;
        Map<String, IndexHealth> indexToHealth = getIndexHealthMap(cluster);
        return new GetClusterHealthAction(health, unassignedShards, indexToHealth);
    }

    /**
     * Shard ids arrive as string keys and become integers, so "0" maps to 0; a key that isn't a
     * decimal integer makes Integer.parseInt throw NumberFormatException. Both maps are HashMaps,
     * so their iteration order need not follow the server's order.
     */
    private static Map<String, IndexHealth> getIndexHealthMap(ClusterHealthMS cluster) {
        Map<String, IndexHealth> indexToHealth = new HashMap<>();
        cluster.indices.forEach((indexName, indexHealth) -> {
            Map<Integer, String> shardToStatus = new HashMap<>();
            indexHealth.shards.forEach((shardId, shardHealth) ->
                    shardToStatus.put(Integer.parseInt(shardId), shardHealth.status.toLowerCase()));
            indexToHealth.put(indexName, IndexHealth.builder().status(indexHealth.status).shardToStatus(shardToStatus).build());
        });
        return indexToHealth;
    }

    @Data
    @Builder
    public static class IndexHealth {
        String status;
        Map<Integer, String> shardToStatus;
    }
}
