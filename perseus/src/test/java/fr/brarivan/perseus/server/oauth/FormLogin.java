package fr.brarivan.perseus.server.oauth;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP client holding the session of a form login at /api/login (with the CSRF cookie the server hands out): the
 * test context lets only signed-in users through the routes the licence check guards, such as /oauth/request/**,
 * /oslc/catalog, /oslc/serviceProviders/** and /oslc/shapes/**.
 */
public final class FormLogin {

	private FormLogin() {
	}

	public static HttpClient signIn(int port, String username, String password) throws Exception {
		String base = "http://127.0.0.1:" + port;
		CookieManager cookies = new CookieManager();
		HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
		client.send(HttpRequest.newBuilder(URI.create(base + "/api/login")).build(), HttpResponse.BodyHandlers.discarding());
		String xsrf = cookies.getCookieStore().getCookies().stream().filter(cookie -> cookie.getName().equals("XSRF-TOKEN"))
				.findAny().orElseThrow().getValue();
		HttpResponse<Void> login = client.send(HttpRequest.newBuilder(URI.create(base + "/api/login")).header("X-XSRF-TOKEN", xsrf)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
						+ "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.discarding());
		if (login.statusCode() != 200) {
			throw new IllegalStateException("login of " + username + ": " + login.statusCode());
		}
		return client;
	}
}
