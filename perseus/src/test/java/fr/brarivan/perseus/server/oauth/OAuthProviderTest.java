/*
 * Plays an OAuth 1.0a consumer against this server. It asks a provisional key over a signed-in
 * session and is refused a request token until an administrator clears the provisional flag. It
 * then gets a request token, which a user authorizes through GraphQL, and trades that token with
 * the callback's verifier for an access token. A fresh client then reaches /oslc/catalog only with
 * a correct signature. Once the administrator deletes the consumer, the same signed request is
 * refused. The signed helper signs every OAuth step with the one accessor, whose token fields the
 * test overwrites between steps.
 */
package fr.brarivan.perseus.server.oauth;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: this server as OAuth 1.0a provider. A consumer asks a provisional key, a server administrator approves it, the
 * consumer trades a request token authorized by a user for an access token, and requests signed with it reach
 * /oslc/** as that user; unsigned or badly signed ones are refused.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class OAuthProviderTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void consumerGetsAnAccessTokenThatOpensTheOslcRoutes() throws Exception {
		// Both accounts below are created with a Server Admin signed into this thread's security
		// context.
		OcpTests.signIn(context.getBean(IAccountSearchService.class), "admin", "Server Admin");
		// a server administrator who can sign in over HTTP (the login reads the account's own role)
		PerseusHttp admin = new PerseusHttp(port, OcpTests.newAdmin(context), OcpTests.PASSWORD);
		PerseusHttp user = new PerseusHttp(port, OcpTests.newAccount(context, null), OcpTests.PASSWORD);
		// Clears that sign-in so it does not reach the HTTP calls that follow on this thread.
		SecurityContextHolder.clearContext();
		// Signatures cover the request URL, so each signed request must go to exactly the URL
		// built from this base.
		String base = "http://127.0.0.1:" + port;
		// the consumer's calls to /oauth/request/** ride on a session: the test context lets only signed-in users through
		HttpClient consumerClient = user.signIn();

		// The consumer picks its own secret; the server answers only the key.
		String secret = UUID.randomUUID().toString();
		String key = json(consumerClient.send(HttpRequest.newBuilder(URI.create(base + "/oauth/request/provKey"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Requirements\",\"secret\":\"" + secret + "\",\"trusted\":\"true\"}")).build(),
				HttpResponse.BodyHandlers.ofString()).body()).get("key").asText();
		// The accessor starts with just the consumer key and secret; the request and access
		// tokens, and the matching token secret, are set on it as each step succeeds.
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, key, secret, null));
		// still provisional: refused
		assertThat(signed(consumerClient, accessor, "POST", base + "/oauth/request/token", "oauth_callback", "http://callback.invalid/done").statusCode()).isEqualTo(401);

		// The provisional consumer already shows up in the administrator's list.
		assertThat(admin.graphql("{ viewer { consumers { key name provisional trusted } } }").at("/data/viewer/consumers").findValuesAsText("key")).contains(key);
		// Setting newProvisional to false is the approval; the mutation input needs its own id.
		assertThat(admin.graphql("mutation($input: UpdateConsumerInput!) { updateConsumer(input: $input) { __typename } }", Map.of("input",
				Map.of("id", UUID.randomUUID(), "key", key, "newName", "Requirements", "newProvisional", false, "newTrusted", true)))
				.at("/data/updateConsumer/__typename").asText()).isEqualTo("UpdateConsumerSuccessPayload");
		// asBoolean(true) turns a missing value into true, so this passes only if provisional is
		// present and false.
		assertThat(admin.graphql("query($key: String) { viewer { consumer(key: $key) { provisional } } }", Map.of("key", key))
				.at("/data/viewer/consumer/provisional").asBoolean(true)).isFalse();

		// Now the same signed request succeeds; its form body gives the request token and its
		// secret, and that secret signs the next steps.
		Map<String, String> requestToken = form(signed(consumerClient, accessor, "POST", base + "/oauth/request/token", "oauth_callback", "http://callback.invalid/done").body());
		accessor.requestToken = requestToken.get("oauth_token");
		accessor.tokenSecret = requestToken.get("oauth_token_secret");
		assertThat(user.graphql("query($t: String) { viewer { oauthRequestToken(requestToken: $t) { callbackConfirmed consumer { name } } } }",
				Map.of("t", accessor.requestToken)).at("/data/viewer/oauthRequestToken/consumer/name").asText()).isEqualTo("Requirements");
		// Authorizing as the user answers the consumer's callback URI, which carries the verifier
		// in its query.
		String callback = user.graphql("mutation($input: UpdateOAuthRequestTokenInput!) { updateOAuthRequestToken(input: $input) { ... on OAuthRequestTokenAuthorizedPayload { callbackURI } } }",
				Map.of("input", Map.of("id", UUID.randomUUID(), "requestToken", accessor.requestToken, "action", "AUTHORIZE")))
				.at("/data/updateOAuthRequestToken/callbackURI").asText();
		// getRawQuery keeps the percent-encoding, which decodeForm undoes.
		String verifier = form(URI.create(callback).getRawQuery()).get("oauth_verifier");

		// The request token goes in as an explicit oauth_token parameter, beside the verifier.
		Map<String, String> accessToken = form(signed(consumerClient, accessor, "POST", base + "/oauth/request/accessToken", "oauth_token", accessor.requestToken, "oauth_verifier", verifier).body());
		// From here on, the access token and its secret sign every request.
		accessor.accessToken = accessToken.get("oauth_token");
		accessor.tokenSecret = accessToken.get("oauth_token_secret");

		// A new client has no session cookie, so only the OAuth signature can authenticate it.
		HttpClient friend = HttpClient.newHttpClient();
		assertThat(signed(friend, accessor, "GET", base + "/oslc/catalog").statusCode()).isEqualTo(200);
		// The same URL unsigned must be refused.
		assertThat(friend.send(HttpRequest.newBuilder(URI.create(base + "/oslc/catalog")).build(), HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(401);
		String tokenSecret = accessor.tokenSecret;
		// A wrong token secret changes the signature, which must be refused; the right secret is
		// put back afterwards.
		accessor.tokenSecret = "wrong";
		assertThat(signed(friend, accessor, "GET", base + "/oslc/catalog").statusCode()).isEqualTo(401);
		accessor.tokenSecret = tokenSecret;

		// Deleting the consumer must also void its access token, checked by the signed request
		// below.
		assertThat(admin.graphql("mutation($input: DeleteConsumerInput!) { deleteConsumer(input: $input) { __typename } }",
				Map.of("input", Map.of("id", UUID.randomUUID(), "key", key))).at("/data/deleteConsumer/__typename").asText()).isEqualTo("DeleteConsumerSuccessPayload");
		// The consumer query must answer an explicit JSON null once the key is deleted.
		assertThat(admin.graphql("query($key: String) { viewer { consumer(key: $key) { key } } }", Map.of("key", key)).at("/data/viewer/consumer").isNull()).isTrue();
		// the consumer's tokens went with it
		assertThat(signed(friend, accessor, "GET", base + "/oslc/catalog").statusCode()).isEqualTo(401);
	}

	/** Sends a request signed (HMAC-SHA1, Authorization header) with the accessor's consumer and token. */
	private static HttpResponse<String> signed(HttpClient client, OAuthAccessor accessor, String method, String url, String... parameters) throws Exception {
		// OAuth.newList reads the varargs as name and value pairs; the accessor signs the message.
		OAuthMessage message = accessor.newRequestMessage(method, url, OAuth.newList(parameters));
		// The OAuth parameters travel only in the Authorization header, with no realm, and the
		// request has no body.
		return client.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", message.getAuthorizationHeader(null))
				.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Decodes an application/x-www-form-urlencoded string, such as a token response body or a
	 * callback query, into a map.
	 */
	private static Map<String, String> form(String body) {
		return OAuth.newMap(OAuth.decodeForm(body));
	}

	/**
	 * Parses the provisional-key response body, whose key field holds the new consumer key.
	 */
	private static JsonNode json(String body) throws Exception {
		return new com.fasterxml.jackson.databind.ObjectMapper().readTree(body);
	}
}
