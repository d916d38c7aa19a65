package fr.brarivan.perseus.server.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the running test server as its web client does: HTTP Basic against the account table, with the header that
 * marks the server's own client.
 */
public record PerseusHttp(int port, String user, String password) {

	private static final ObjectMapper JSON = new ObjectMapper();

	public HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + this.port + path))
				.header("x-perseus-client", "true")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((this.user + ":" + this.password).getBytes(StandardCharsets.UTF_8)));
	}

	public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Posts a GraphQL operation to /api/graphql and answers the raw response. */
	public HttpResponse<String> post(String query, Map<String, Object> variables) throws Exception {
		Map<String, Object> body = new HashMap<>();
		body.put("query", query);
		body.put("variables", variables);
		return this.send(this.request("/api/graphql").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))));
	}

	/** Posts a GraphQL operation and answers its JSON body (data and errors). */
	public JsonNode graphql(String query, Map<String, Object> variables) throws Exception {
		return JSON.readTree(this.post(query, variables).body());
	}

	public JsonNode graphql(String query) throws Exception {
		return this.graphql(query, Map.of());
	}
}
