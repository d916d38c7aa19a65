package fr.brarivan.perseus.server.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

	/**
	 * Signs in through the login form as the web client does (the CSRF token cookie handed out by a first request sent
	 * back in its header) and answers the client that holds the session's cookies.
	 */
	public HttpClient signIn() throws Exception {
		CookieManager cookies = new CookieManager();
		HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
		URI base = URI.create("http://127.0.0.1:" + this.port);
		client.send(HttpRequest.newBuilder(base.resolve("/api/login")).GET().build(), HttpResponse.BodyHandlers.discarding());
		String token = cookies.getCookieStore().get(base).stream().filter(cookie -> cookie.getName().equals("XSRF-TOKEN")).findFirst().map(HttpCookie::getValue).orElseThrow();
		String form = "username=" + URLEncoder.encode(this.user, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(this.password, StandardCharsets.UTF_8);
		HttpResponse<String> login = client.send(HttpRequest.newBuilder(base.resolve("/api/login")).header("Content-Type", "application/x-www-form-urlencoded").header("X-XSRF-TOKEN", token)
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		if (login.statusCode() != 200) {
			throw new IllegalStateException("login: " + login.statusCode());
		}
		return client;
	}

	/** Sends a GET to that path in a session opened by the login form (for the routes that take no Basic credentials). */
	public <T> HttpResponse<T> getInSession(String path, HttpResponse.BodyHandler<T> body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + this.port + path));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return this.signIn().send(request.build(), body);
	}

	/**
	 * Subscribes over the GraphQL WebSocket (/subscriptions, graphql-transport-ws protocol) in a session opened by the
	 * login form and answers the queue where each event of the subscription (its "payload", data or errors) arrives.
	 */
	public BlockingQueue<JsonNode> subscribe(String query, Map<String, Object> variables) throws Exception {
		HttpClient client = this.signIn();
		URI base = URI.create("http://127.0.0.1:" + this.port);
		CookieManager cookies = (CookieManager) client.cookieHandler().orElseThrow();
		String cookieHeader = String.join("; ", cookies.getCookieStore().get(base).stream().map(HttpCookie::toString).toList());

		BlockingQueue<JsonNode> events = new LinkedBlockingQueue<>();
		CompletableFuture<JsonNode> acknowledged = new CompletableFuture<>();
		WebSocket socket = client.newWebSocketBuilder().header("Cookie", cookieHeader).subprotocols("graphql-transport-ws")
				.buildAsync(URI.create("ws://127.0.0.1:" + this.port + "/subscriptions"), new WebSocket.Listener() {
					private final StringBuilder text = new StringBuilder();

					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						this.text.append(data);
						if (last) {
							try {
								JsonNode message = JSON.readTree(this.text.toString());
								if ("connection_ack".equals(message.path("type").asText())) {
									acknowledged.complete(message);
								} else if (message.has("payload")) {
									events.add(message.get("payload"));
								}
							} catch (Exception exception) {
								acknowledged.completeExceptionally(exception);
							}
							this.text.setLength(0);
						}
						webSocket.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		socket.sendText("{\"type\":\"connection_init\",\"payload\":{}}", true).get(10, TimeUnit.SECONDS);
		acknowledged.get(10, TimeUnit.SECONDS);
		Map<String, Object> payload = new HashMap<>();
		payload.put("query", query);
		payload.put("variables", variables);
		socket.sendText(JSON.writeValueAsString(Map.of("id", "1", "type", "subscribe", "payload", payload)), true).get(10, TimeUnit.SECONDS);
		return events;
	}
}
