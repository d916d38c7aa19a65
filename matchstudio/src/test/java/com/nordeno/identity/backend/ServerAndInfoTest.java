/*
 * Checks server registration and the information endpoints. The first test registers a second
 * server against a SearchClusterStub of the OPENSEARCH flavour and runs the connection, version,
 * plug-in and health checks in order. It then completes the registration and reads the product
 * versions, and after the try block closes that server it runs the connection check once more. The
 * second test calls the public endpoints without a session and the others as admin.
 */
package com.nordeno.identity.backend;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import project.stub.searchcluster.SearchClusterStub;

class ServerAndInfoTest extends MatchStudioTestBase {

    @Test
    void registerAndCheckAnOpenSearchServer() throws Exception {
        // Declared outside the try so the id is still usable after the server is closed.
        long serverId;
        // This is a server of its own, separate from the shared CLUSTER, and try-with-resources
        // stops it at the end of the block.
        try (SearchClusterStub openSearch = SearchClusterStub.start(0, SearchClusterStub.Flavor.OPENSEARCH)) {
            // The port is sent as a JSON string, and readId takes the new server's id from the
            // response.
            serverId = readId(asAdmin(post("/rs/server").contentType(MediaType.APPLICATION_JSON)
                .content("{\"serverName\":\"second\",\"elasticHost\":\"127.0.0.1\",\"elasticPort\":\"" + openSearch.port()
                    + "\",\"elasticProtocol\":\"HTTP\",\"authenticationType\":\"NO_AUTH\"}")), "$.id");

            asAdmin(get("/rs/server/check-connection/" + serverId)).andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("SUCCESS"));
            asAdmin(get("/rs/server/verify-elastic/" + serverId)).andExpect(jsonPath("$.status").value("SUCCESS"));
            asAdmin(get("/rs/server/verify-rni-plugin/" + serverId)).andExpect(jsonPath("$.status").value("SUCCESS"));
            asAdmin(get("/rs/server/check-cluster-health/" + serverId)).andExpect(jsonPath("$.status").value("SUCCESS"));
            // Completing the registration reports the server type and version that the checks
            // detected.
            asAdmin(put("/rs/server/complete/" + serverId)).andExpect(status().isOk())
                .andExpect(jsonPath("$.serverType").value("OPENSEARCH"))
                .andExpect(jsonPath("$.elasticVersion").value("2.19.0"));
            asAdmin(get("/rs/info/product-versions/" + serverId))
                .andExpect(jsonPath("$.serverType").value("OPENSEARCH"))
                .andExpect(jsonPath("$.rmsVersion").value("1.0.0"));
        }
        // once the cluster is gone, the check reports it
        asAdmin(get("/rs/server/check-connection/" + serverId)).andExpect(jsonPath("$.status").value("FAILED"));
    }

    @Test
    void usageAndInfo() throws Exception {
        // Sent without a session, so this endpoint answers even before login.
        mvc.perform(get("/rs/info/server-initialized")).andExpect(jsonPath("$.serverInitialized").value(true));
        // In this configuration the mode endpoint is not served at all.
        mvc.perform(get("/rs/mode")).andExpect(status().isNotFound());
        asAdmin(get("/rs/info/supported-server-versions")).andExpect(status().isOk());
        // Only the presence of the field is checked, not its value.
        asAdmin(get("/rs/usage")).andExpect(status().isOk()).andExpect(jsonPath("$.searchesRemaining").exists());
        asAdmin(get("/rs/health")).andExpect(jsonPath("$.version").value("1.0.0"));
    }
}
