// Stand-in for a friend server's OAuth 1.0a provider: consumers, request and access tokens, signatures checked by net.oauth.
package fr.brarivan.perseus.friends.stub;

import fr.brarivan.perseus.friends.stub.StubHttp.Request;
import fr.brarivan.perseus.friends.stub.StubHttp.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.SimpleOAuthValidator;

/**
 * Keeps the consumers registered through the consumer key request, the tokens handed out, and who authorized them.
 * A consumer key starts provisional and is refused until it is approved.
 */
public final class OAuth1Provider {

	/** A registered consumer; {@code approved} is false while the key is provisional. */
	public record Consumer(String key, String name, String secret, boolean trusted, boolean approved) {
	}

	/** A request token (access == false) or an access token; {@code user} is set once a user authorized it. */
	public record Token(String token, String secret, String consumerKey, boolean access, String user, String callback,
			String verifier) {
	}

	private final String realm;

	private final Map<String, Consumer> consumers = new ConcurrentHashMap<>();

	private final Map<String, Token> tokens = new ConcurrentHashMap<>();

	private final SimpleOAuthValidator validator = new SimpleOAuthValidator();

	public OAuth1Provider(String realm) {
		this.realm = realm;
	}

	public Consumer requestConsumerKey(String name, String secret, boolean trusted) {
		Consumer consumer = new Consumer(UUID.randomUUID().toString(), name, secret, trusted, false);
		consumers.put(consumer.key(), consumer);
		return consumer;
	}

	public boolean approveConsumer(String key) {
		return consumers.computeIfPresent(key,
				(k, c) -> new Consumer(c.key(), c.name(), c.secret(), c.trusted(), true)) != null;
	}

	public List<Consumer> consumers() {
		return new ArrayList<>(consumers.values());
	}

	public List<Token> tokens() {
		return new ArrayList<>(tokens.values());
	}

	/** Issues a request token to a signed request of an approved consumer. */
	public Response requestToken(Request request) {
		try {
			OAuthMessage message = message(request);
			validate(message, null);
			String callback = message.getParameter(OAuth.OAUTH_CALLBACK);
			boolean hasCallback = callback != null && !callback.isEmpty() && !"oob".equals(callback);
			Token token = newToken(message.getConsumerKey(), false, null, hasCallback ? callback : null);
			return form(OAuth.OAUTH_TOKEN, token.token(), OAuth.OAUTH_TOKEN_SECRET, token.secret(),
					"oauth_callback_confirmed", String.valueOf(hasCallback));
		} catch (Exception e) {
			return problem(e);
		}
	}

	/** Marks a request token as authorized by {@code user} and gives its verifier. */
	public Optional<Token> authorize(String requestToken, String user) {
		Token token = tokens.get(requestToken);
		if (token == null || token.access()) {
			return Optional.empty();
		}
		Token authorized = new Token(token.token(), token.secret(), token.consumerKey(), false, user, token.callback(),
				UUID.randomUUID().toString());
		tokens.put(requestToken, authorized);
		return Optional.of(authorized);
	}

	/** Trades an authorized request token for an access token. */
	public Response accessToken(Request request) {
		try {
			OAuthMessage message = message(request);
			Token requestToken = validate(message, false);
			if (requestToken.user() == null) {
				throw new OAuthProblemException(OAuth.Problems.PERMISSION_UNKNOWN);
			}
			String verifier = message.getParameter(OAuth.OAUTH_VERIFIER);
			if (verifier != null && !verifier.equals(requestToken.verifier())) {
				throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
			}
			tokens.remove(requestToken.token());
			Token access = newToken(requestToken.consumerKey(), true, requestToken.user(), null);
			return form(OAuth.OAUTH_TOKEN, access.token(), OAuth.OAUTH_TOKEN_SECRET, access.secret());
		} catch (Exception e) {
			return problem(e);
		}
	}

	/** Checks a request signed with an access token and gives the user it acts for. */
	public String authenticate(Request request) throws Exception {
		return validate(message(request), true).user();
	}

	/** 401 carrying the OAuth problem, in the header and in a form-encoded body. */
	public Response problem(Exception e) {
		String problem = e instanceof OAuthProblemException p ? p.getProblem() : OAuth.Problems.SIGNATURE_INVALID;
		Response response = Response.of(401, OAuth.FORM_ENCODED, "oauth_problem=" + OAuth.percentEncode(problem));
		return response.with("WWW-Authenticate", "OAuth realm=\"" + realm + "\", oauth_problem=\"" + problem + "\"");
	}

	public String realm() {
		return realm;
	}

	/**
	 * Validates the consumer, the token (none when {@code access} is null, else a request or access token) and the
	 * signature.
	 */
	private Token validate(OAuthMessage message, Boolean access) throws Exception {
		Consumer consumer = consumers.get(String.valueOf(message.getConsumerKey()));
		if (consumer == null || !consumer.approved()) {
			throw new OAuthProblemException(OAuth.Problems.CONSUMER_KEY_REJECTED);
		}
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, consumer.key(), consumer.secret(), null));
		Token token = null;
		if (access != null) {
			token = tokens.get(String.valueOf(message.getToken()));
			if (token == null || token.access() != access || !token.consumerKey().equals(consumer.key())) {
				throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
			}
			accessor.tokenSecret = token.secret();
		}
		validator.validateMessage(message, accessor);
		return token;
	}

	private Token newToken(String consumerKey, boolean access, String user, String callback) {
		Token token = new Token(UUID.randomUUID().toString(), UUID.randomUUID().toString(), consumerKey, access, user,
				callback, null);
		tokens.put(token.token(), token);
		return token;
	}

	/** Gathers the OAuth parameters from the Authorization header, the query and a form body. */
	private static OAuthMessage message(Request request) throws OAuthException {
		List<OAuth.Parameter> parameters = new ArrayList<>();
		String authorization = request.header("Authorization");
		if (authorization != null && authorization.regionMatches(true, 0, "OAuth ", 0, 6)) {
			for (OAuth.Parameter p : OAuthMessage.decodeAuthorization(authorization)) {
				if (!"realm".equalsIgnoreCase(p.getKey())) {
					parameters.add(p);
				}
			}
		}
		request.query().forEach((k, values) -> values.forEach(v -> parameters.add(new OAuth.Parameter(k, v))));
		String contentType = request.header("Content-Type");
		if (contentType != null && contentType.startsWith(OAuth.FORM_ENCODED)) {
			StubHttp.parseForm(request.text())
					.forEach((k, values) -> values.forEach(v -> parameters.add(new OAuth.Parameter(k, v))));
		}
		if (parameters.stream().noneMatch(p -> OAuth.OAUTH_SIGNATURE.equals(p.getKey()))) {
			throw new OAuthProblemException(OAuth.Problems.PARAMETER_ABSENT);
		}
		return new OAuthMessage(request.method(), request.url(), parameters);
	}

	private static Response form(String... keysAndValues) {
		try {
			return Response.of(200, OAuth.FORM_ENCODED, OAuth.formEncode(OAuth.newList(keysAndValues)));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
