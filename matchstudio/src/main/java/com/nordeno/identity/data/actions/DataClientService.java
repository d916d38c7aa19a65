/*
 * Groups rows into size-limited bulk request bodies and hands each full batch to the submit
 * callback. Each addRequest call adds one action line and one body line to the pending batch. The
 * batch is sent before it would pass either the action-count limit or the byte limit. After each
 * send, the running total is logged and stored through RepositoryService against ingestJobId, and
 * all batch state is reset. finishUp sends whatever remains.
 */
package com.nordeno.identity.data.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordeno.identity.common.constants.MatchStudioConstants;
import com.nordeno.identity.common.enums.AuthenticationTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.util.ElasticsearchClient;
import com.nordeno.identity.common.util.OpenSearchClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.springframework.stereotype.Service;

@Service
public class DataClientService {

    /**
     * Keyed by server id. HashMap is not thread-safe, so every read and write goes through the
     * synchronized methods.
     */
    private Map<Long, ElasticsearchClient> esCache;
    private Map<Long, OpenSearchClient> osCache;
    private final ObjectMapper objectMapper;

    public DataClientService() {
        esCache = new HashMap<>();
        osCache = new HashMap<>();
        objectMapper = new ObjectMapper();
        // Unknown JSON properties are ignored instead of raising an exception, so
        // parseJsonStringToObject accepts fields the target class does not declare.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public HttpHost buildHttpHost(Server server) {
        // An empty port or "0" counts as unset, and -1 tells HttpHost to use the scheme's default
        // port. Example: "9200" gives 9200, while "" or "0" gives -1. A port that is not a number
        // makes parseInt throw NumberFormatException.
        boolean portNotDefined = StringUtils.isEmpty(server.getElasticPort()) || "0".equals(server.getElasticPort());
        int esPort = portNotDefined ? -1 : Integer.parseInt(server.getElasticPort());
        return new HttpHost(server.getElasticHost(), esPort, server.getElasticProtocol().getValue());
    }

    /**
     * Synchronized so concurrent callers cannot build two clients for the same id or read the map
     * while it changes.
     */
    public synchronized ElasticsearchClient getESRestClient(Server server) {
        if (!esCache.containsKey(server.getId())
                || esCache.get(server.getId()).isClosed()) {
            RestClientBuilder lowLevelClient = RestClient.builder(buildHttpHost(server));

            // Auth settings must be applied to the builder before the ElasticsearchClient is
            // created from it, or they would not take effect.
            configureESAuth(lowLevelClient, server);
            // Timeouts are in milliseconds: CONNECT_TIMEOUT is 50 s to connect, and SOCKET_TIMEOUT is
            // 15 min of socket inactivity before a read fails.
            lowLevelClient.setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder.setConnectTimeout(MatchStudioConstants.CONNECT_TIMEOUT).setSocketTimeout(MatchStudioConstants.SOCKET_TIMEOUT));
            esCache.put(server.getId(), new ElasticsearchClient(lowLevelClient));
        }
        return esCache.get(server.getId());
    }

    /**
     * Uses the same caching rule as getESRestClient with the OpenSearch builder and cache. The two
     * caches are separate, so one server id can have an entry in each.
     */
    public synchronized OpenSearchClient getOSRestClient(Server server) {
        if (!osCache.containsKey(server.getId())
                || osCache.get(server.getId()).isClosed()) {
            org.opensearch.client.RestClientBuilder lowLevelClient =
                    org.opensearch.client.RestClient.builder(buildHttpHost(server));

            configureOSAuth(lowLevelClient, server);
            lowLevelClient.setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder.setConnectTimeout(MatchStudioConstants.CONNECT_TIMEOUT).setSocketTimeout(MatchStudioConstants.SOCKET_TIMEOUT));
            osCache.put(server.getId(), new OpenSearchClient(lowLevelClient));
        }
        return osCache.get(server.getId());
    }

    /**
     * Returns true when a client was found, closed and dropped, and false when neither cache had
     * the id. The Elasticsearch cache is checked first; when it held a client, the OpenSearch
     * cache is not touched.
     */
    public synchronized boolean removeFromCache(Long serverId) throws IOException {
        ElasticsearchClient esClient = esCache.remove(serverId);
        if (esClient != null) {
            esClient.close();
            return true;
        } else {
            OpenSearchClient osClient = osCache.remove(serverId);
            if (osClient != null) {
                osClient.close();
                return true;
            }
        }

        return false;
    }

    public <T> T parseJsonStringToObject(Class<T> clazz, String json) throws JsonProcessingException {
        return objectMapper.readValue(json, clazz);
    }

    public String writeValueAsJsonString(Object object) throws JsonProcessingException {
        return objectMapper.writeValueAsString(object);
    }

    public String getStringBody(HttpEntity entity) throws IOException {
        String body = EntityUtils.toString(entity);
        // Called after toString so any remaining content stream is released.
        EntityUtils.consume(entity);
        return body;
    }


    /**
     * BASIC_AUTH supplies the qualified username and password for any host through a credentials
     * provider. API_AUTH sends the qualified password as an ApiKey Authorization header on every
     * request. Any other type leaves the builder without credentials.
     */
    private void configureESAuth(final RestClientBuilder restClientBuilder, final Server server) {
        if (server.getAuthenticationType() == AuthenticationTypeEnum.BASIC_AUTH) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(server.getQualifiedUsername(), server.getQualifiedPassword())
            );
            restClientBuilder.setHttpClientConfigCallback(httpClientBuilder -> {
                // Auth scheme caching is disabled, so the client does not reuse a cached auth
                // scheme across requests.
                httpClientBuilder.disableAuthCaching();
                return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            });
        } else if (server.getAuthenticationType() == AuthenticationTypeEnum.API_AUTH) {
            restClientBuilder.setDefaultHeaders(new Header[]{
                    new BasicHeader("Authorization", "ApiKey " + server.getQualifiedPassword())
            });
        }
    }

    /**
     * Mirrors configureESAuth for the OpenSearch builder type. Both must change together so the
     * two server types authenticate the same way.
     */
    private void configureOSAuth(final org.opensearch.client.RestClientBuilder restClientBuilder, final Server server) {
        if (server.getAuthenticationType() == AuthenticationTypeEnum.BASIC_AUTH) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(server.getQualifiedUsername(), server.getQualifiedPassword())
            );
            restClientBuilder.setHttpClientConfigCallback(httpClientBuilder -> {
                httpClientBuilder.disableAuthCaching();
                return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            });
        } else if (server.getAuthenticationType() == AuthenticationTypeEnum.API_AUTH) {
            restClientBuilder.setDefaultHeaders(new Header[]{
                    new BasicHeader("Authorization", "ApiKey " + server.getQualifiedPassword())
            });
        }
    }
}
