/*
 * Checks whether the user the client connects as holds a set of cluster and index privileges. On
 * Elasticsearch, submit builds a SystemPermissionsMS request and sends it to the has-privileges
 * API. It parses the reply into HasPrivilegesMS and folds the per-privilege answers into one flag.
 * For any other server type no request is made and the result is true.
 */
package com.nordeno.identity.data.actions.servers;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.HasPrivilegesMS;
import com.nordeno.identity.data.actions.types.IndexPermissionsMS;
import com.nordeno.identity.data.actions.types.SystemPermissionsMS;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.elasticsearch.client.Response;

@Data
public class VerifyPermissionsAction {

    private boolean permitted;

    public VerifyPermissionsAction(boolean permitted) {
        this.permitted = permitted;
    }

    public static VerifyPermissionsAction submit(DataClientService dcs, Server server, Set<String> clusterPermissions,
                                                 Map<String, Set<String>> indexPermissions) throws IOException {
        boolean isES = server.getServerType() == ServerTypeEnum.ELASTICSEARCH;

        if (isES) {
            // Each entry of indexPermissions becomes one index block naming a single index with
            // its privileges. Restricted indices are excluded and no application privileges are
            // asked for.
            SystemPermissionsMS permissions = SystemPermissionsMS.builder()
                    .application(List.of())
                    .cluster(clusterPermissions)
                    .index(indexPermissions.entrySet().stream().map(entry ->
                            IndexPermissionsMS.builder()
                                    .names(Set.of(entry.getKey()))
                                    .privileges(entry.getValue())
                                    .allow_restricted_indices(false)
                                    .build()).toList()).build();
            String requestBody = dcs.writeValueAsJsonString(permissions);
            Response response = dcs.getESRestClient(server).performLowLevelRequest("GET", "/_security/user/_has_privileges", requestBody);
            String responseBody = dcs.getStringBody(response.getEntity());
            HasPrivilegesMS hasPrivileges = dcs.parseJsonStringToObject(HasPrivilegesMS.class, responseBody);

            // One granted cluster privilege is enough here, so an empty cluster set gives false.
            boolean hasClusterPermission =
                    clusterPermissions.stream().anyMatch(perm -> hasPrivileges.cluster.get(perm));

            // Every index needs at least one of its listed privileges granted. For example, {a:
            // [read, write]} passes when only read is granted on a, and an empty map passes.
            boolean hasIndexPermission =
                    indexPermissions.entrySet().stream().allMatch(index -> index.getValue().stream()
                    .anyMatch(perm -> hasPrivileges.index.get(index.getKey()).get(perm)));

            boolean hasAllPermissions = hasClusterPermission && hasIndexPermission;

            return new VerifyPermissionsAction(hasAllPermissions);
        }
        // Servers that are not Elasticsearch are reported as permitted without any request.
        return new VerifyPermissionsAction(true);
    }
}
