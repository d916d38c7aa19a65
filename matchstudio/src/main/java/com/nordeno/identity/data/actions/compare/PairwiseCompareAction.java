/*
 * Sends a match request to the rni_plugin endpoint of an Elasticsearch or OpenSearch server and
 * wraps the HTTP status in a result object. On a 200 reply, the result also holds the parsed reply
 * and a curl command that repeats the request. submit gets the cached client from
 * DataClientService and reads the reply body through it. It then calls createPairwiseResponse,
 * which uses getCurlForUrlWithBody to write the curl text. The curl text shows placeholder
 * credentials instead of the server's real ones.
 */
package com.nordeno.identity.data.actions.compare;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordeno.identity.common.enums.AuthenticationTypeEnum;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.util.HttpUtils;
import com.nordeno.identity.data.actions.DataClientService;

import java.io.IOException;

import lombok.Data;

import org.elasticsearch.client.Response;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

@Data
public class PairwiseCompareAction {
    /**
     * A shared mapper used only to pretty-print request bodies for the curl text.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private int statusCode;
    /**
     * Null when the server returned any status other than 200; otherwise it holds the reply and
     * the request built by createPairwiseResponse.
     */
    private JSONObject pairwiseResponse;

    public PairwiseCompareAction(int statusCode) {
        this.statusCode = statusCode;
    }

    public PairwiseCompareAction(int statusCode, JSONObject pairwiseResponse) {
        this.statusCode = statusCode;
        this.pairwiseResponse = pairwiseResponse;
    }

    /**
     * Posts requestBody and returns a result that holds only the status when the reply is not 200.
     * Any server type other than ELASTICSEARCH goes through the OpenSearch client.
     */
    public static PairwiseCompareAction submit(DataClientService dataClientService,
                                               Server server,
                                               String requestBody,
                                               String rniType,
                                               boolean isRecordMatch )
            throws IOException {
        // Example: isRecordMatch true gives /rni_plugin/_record_match, and rniType is ignored.
        // False with rniType "abc" gives /rni_plugin/_pair_match?type=abc.
        String endpoint = isRecordMatch ? "/rni_plugin/_record_match" : "/rni_plugin/_pair_match?type=" + rniType;
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            Response response = dataClientService.getESRestClient(server)
                    .performLowLevelRequest("POST", endpoint, requestBody);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.OK.value()) {
                return new PairwiseCompareAction(status);
            } else {
                // Extract the response body, url, and request
                String body = dataClientService.getStringBody(response.getEntity());
                // The URL is rebuilt from the server record with the same host and port rules the
                // client was built with, so the curl text targets the same address.
                String url = dataClientService.buildHttpHost(server).toURI() + endpoint;
                JSONObject pairwiseResponse = createPairwiseResponse(body, url, requestBody, server);
                return new PairwiseCompareAction(status, pairwiseResponse);
            }
        } else {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("POST", endpoint, requestBody);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.OK.value()) {
                return new PairwiseCompareAction(status);
            } else {
                // Extract the response body, url, and request
                String body = dataClientService.getStringBody(response.getEntity());
                String url = dataClientService.buildHttpHost(server).toURI() + endpoint;
                JSONObject pairwiseResponse = createPairwiseResponse(body, url, requestBody, server);
                return new PairwiseCompareAction(status, pairwiseResponse);
            }
        }
    }

    /**
     * The result has the form {"response": body as a JSON object, "request": curl text}. A body
     * that is not a JSON object makes the org.json constructor throw.
     */
    private static JSONObject createPairwiseResponse(String body, String url, String requestBody,
                                                                    Server server) throws IOException {
        JSONObject jsonObject = new JSONObject();

        JSONObject responseJson = new JSONObject(body);
        jsonObject.put("response", responseJson);

        String request = PairwiseCompareAction.getCurlForUrlWithBody(url, requestBody, server, HttpMethod.POST);
        jsonObject.put("request", request);

        return jsonObject;
    }

    /**
     * Builds a multi-line curl command that can be copied, with each line ending in a backslash so
     * the shell joins the lines. Credentials appear only as the placeholders USERNAME:PASSWORD or
     * ApiKey APIKEY, so the server's secrets never enter the text.
     */
    public static String getCurlForUrlWithBody(String url, String body, Server server, HttpMethod method) throws JsonProcessingException {
        StringBuilder request = new StringBuilder("curl -X");

        request.append(" '").append(method.toString()).append("' \\\n");
        request.append("'").append(url).append("' \\\n");

        HttpHeaders headers = HttpUtils.createContentHeader();
        if (server.getAuthenticationType() == AuthenticationTypeEnum.BASIC_AUTH) {
            request.append("-u ").append("USERNAME").append(":").append("PASSWORD").append(" \\\n");
        } else if (server.getAuthenticationType() == AuthenticationTypeEnum.API_AUTH) {
            headers.set("Authorization", "ApiKey APIKEY");  // Set ApiKey Header
        }

        headers.forEach((key, value) -> {
            // Header values are lists whose toString wraps them in brackets. Removing the brackets
            // turns [application/json] into application/json and turns several values into a
            // comma-separated list.
            String formattedValue = value.toString().replace("[", "").replace("]", "");
            request.append("-H '").append(key).append(": ").append(formattedValue).append("' \\\n");
        });
        // Parsing and rewriting the body pretty-prints it. A body that is not valid JSON throws
        // JsonProcessingException here.
        Object body_json_object = OBJECT_MAPPER.readValue(body, Object.class);
        String formattedBody = OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(body_json_object);
        // Escapes single quotes for the shell: each quote closes the quoted text, adds an escaped
        // quote and reopens the text, so O'Neil becomes O'\''Neil inside the -d argument.
        formattedBody = formattedBody.replace("'", "'\\''");

        request.append("-d ' ").append(formattedBody).append("'");

        return request.toString();
    }
}
