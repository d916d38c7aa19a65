// Stand-in helper: a loopback HTTP server with a small router, shared by the friend server stand-ins.
package fr.brarivan.perseus.friends.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts {@link HttpServer}s on 127.0.0.1 and dispatches requests to handlers by method and path pattern.
 */
public final class StubHttp {

	private StubHttp() {
	}

	/** One incoming request; {@code match} holds the groups of the path pattern that selected the handler. */
	public record Request(HttpExchange exchange, String method, String path, Map<String, List<String>> query, byte[] body,
			Matcher match) {

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		public String param(String name) {
			List<String> values = query.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		public String group(String name) {
			return match.group(name);
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The URL as the client addressed it (scheme, Host header and path, no query). */
		public String url() {
			return "http://" + header("Host") + exchange.getRequestURI().getRawPath();
		}

		/** The user name and password of a Basic Authorization header, if any. */
		public Optional<String[]> basicCredentials() {
			String auth = header("Authorization");
			if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
				return Optional.empty();
			}
			String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			return colon < 0 ? Optional.empty()
					: Optional.of(new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) });
		}
	}

	public record Response(int status, String contentType, byte[] body, Map<String, String> headers) {

		public static Response of(int status, String contentType, String body) {
			return new Response(status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8),
					new LinkedHashMap<>());
		}

		public static Response empty(int status) {
			return new Response(status, null, null, new LinkedHashMap<>());
		}

		public Response with(String header, String value) {
			headers.put(header, value);
			return this;
		}
	}

	@FunctionalInterface
	public interface Handler {
		Response handle(Request request) throws Exception;
	}

	/** A multipart/form-data part. */
	public record Part(String name, String fileName, String contentType, byte[] data) {

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private record Route(String method, Pattern pattern, Handler handler) {
	}

	/** Routes requests to the first handler whose method and whole-path pattern match. */
	public static final class Router implements HttpHandler {

		private final List<Route> routes = new CopyOnWriteArrayList<>();

		public Router add(String method, String pathRegex, Handler handler) {
			routes.add(new Route(method, Pattern.compile(pathRegex), handler));
			return this;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try (exchange) {
				String path = exchange.getRequestURI().getPath();
				String method = exchange.getRequestMethod();
				Response response = null;
				boolean pathKnown = false;
				for (Route route : routes) {
					Matcher matcher = route.pattern().matcher(path);
					if (matcher.matches()) {
						pathKnown = true;
						if (route.method().equals(method)) {
							Request request = new Request(exchange, method, path,
									parseForm(exchange.getRequestURI().getRawQuery()),
									exchange.getRequestBody().readAllBytes(), matcher);
							try {
								response = route.handler().handle(request);
							} catch (Exception e) {
								response = Response.of(500, "text/plain", String.valueOf(e));
							}
							break;
						}
					}
				}
				if (response == null) {
					response = Response.of(pathKnown ? 405 : 404, "text/plain", pathKnown ? "Method not allowed" : "Not found");
				}
				send(exchange, response);
			}
		}

		private static void send(HttpExchange exchange, Response response) throws IOException {
			response.headers().forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
			if (response.contentType() != null) {
				exchange.getResponseHeaders().set("Content-Type", response.contentType());
			}
			byte[] body = response.body();
			boolean noBody = body == null || body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(response.status(), noBody ? -1 : body.length);
			if (!noBody) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		}
	}

	/** A started server with its router; closing it stops the server and its threads. */
	public static final class Server implements AutoCloseable {

		private final HttpServer httpServer;

		private final ExecutorService executor;

		private final Router router = new Router();

		private Server(int port) throws IOException {
			this.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			this.executor = Executors.newCachedThreadPool();
			this.httpServer.setExecutor(executor);
			this.httpServer.createContext("/", router);
			this.httpServer.start();
		}

		public Router router() {
			return router;
		}

		public int port() {
			return httpServer.getAddress().getPort();
		}

		/** Base URL without trailing slash, e.g. http://127.0.0.1:8123 */
		public String baseUrl() {
			return "http://127.0.0.1:" + port();
		}

		@Override
		public void close() {
			httpServer.stop(0);
			executor.shutdownNow();
		}
	}

	/** Starts a server on 127.0.0.1; port 0 picks a free port. */
	public static Server start(int port) throws IOException {
		return new Server(port);
	}

	public static Map<String, List<String>> parseForm(String raw) {
		Map<String, List<String>> result = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return result;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
		return result;
	}

	/** Splits a multipart/form-data body into its parts. */
	public static List<Part> multipart(Request request) {
		String contentType = request.header("Content-Type");
		Matcher m = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (m == null || !m.find()) {
			throw new IllegalArgumentException("Not a multipart body");
		}
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = request.body();
		List<Part> parts = new ArrayList<>();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			partStart += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2); // CRLF before the delimiter
			parts.add(new Part(headerParam(headers, "name"), headerParam(headers, "filename"),
					headerValue(headers, "Content-Type"), data));
			start = next;
		}
		return parts;
	}

	private static String headerParam(String headers, String param) {
		Matcher m = Pattern.compile("[;\\s]" + param + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static String headerValue(String headers, String name) {
		for (String line : headers.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
