/*
 * Performs OSLC GET and PUT requests against a friend server with OAuth 1.0a signing, and turns
 * responses and failures into IRdfResult values. Both get and put pass a request lambda to
 * execute. execute builds an OAuthAccessor from the friend's key and secret and from the provider
 * found through its root services URL, loads any stored token for the friend, exchanges or
 * requests tokens as needed, and then runs the lambda. When the user must approve a token, execute
 * throws AuthenticationRequired carrying an authorization URL, which get and put turn into a
 * challenge result. Other failures arrive wrapped in InvocationTargetException and become error
 * results. Tokens are read and written through the token service, keyed by the friend's key.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.FriendDescriptor;
import fr.brarivan.perseus.server.oauth.api.IOAuth1Token;
import fr.brarivan.perseus.server.oauth.api.IOAuth1TokenService;
import fr.brarivan.perseus.server.oauth.api.IOAuthFunction;
import fr.brarivan.perseus.server.oauth.api.IOAuthServiceProviderLookup;
import fr.brarivan.perseus.server.oauth.api.OAuth1AuthenticationChallenge;
import fr.brarivan.perseus.server.oauth.dto.OAuthToken;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.util.RdfModel;
import fr.brarivan.perseus.server.oslc.util.RdfModelUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthServiceProvider;
import net.oauth.ParameterStyle;
import net.oauth.client.OAuthClient;
import net.oauth.client.OAuthResponseMessage;
import net.oauth.http.HttpClient;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Layer that encapsulates walking the OAuth steps to access OSLC resources.
 *
 */
public class OAuth1RdfRestClient implements IRdfRestClient {

	private static final Logger LOG = LoggerFactory.getLogger(OAuth1RdfRestClient.class);

	/**
	 * Performs the signed HTTP exchanges and the token requests; close shuts down its HttpClient.
	 */
	private final OAuthClient oauthClient;

	private final IOAuthFriend friend;

	private final IOAuth1TokenService oauthTokenService;

	/**
	 * Resolves the friend's root services URL to the OAuth service provider used to build the
	 * consumer in execute.
	 */
	private final IOAuthServiceProviderLookup.IProvider urlToOAuthServiceProvider;

	public OAuth1RdfRestClient(IOAuthFriend friend, OAuthClient oauthClient, IOAuth1TokenService oauthTokenService,
			IOAuthServiceProviderLookup.IProvider urlToOAuthServiceProvider) {
		this.friend = Objects.requireNonNull(friend);
		this.oauthClient = Objects.requireNonNull(oauthClient);
		this.oauthTokenService = Objects.requireNonNull(oauthTokenService);
		this.urlToOAuthServiceProvider = Objects.requireNonNull(urlToOAuthServiceProvider);
	}

	@Override
	public IOAuthFriend getFriend() {
		return this.friend;
	}

	@Override
	public IRdfResult get(String url, Map<String, String> headers) {
		try {
			// The lambda runs only after execute has put an access token on the accessor. I/O and
			// URI failures while sending are caught here and returned as an error result rather
			// than thrown.
			return execute(accessor -> {
				try {
					OAuthMessage request = accessor.newRequestMessage("GET", url, null);
					// Caller headers such as Accept are added beside the OAuth parameters, which
					// the AUTHORIZATION_HEADER style places in the Authorization header.
					request.getHeaders().addAll(headers.entrySet());
					OAuthResponseMessage response = (OAuthResponseMessage) this.oauthClient.invoke(request,
							ParameterStyle.AUTHORIZATION_HEADER);
					IRdfRestClient.RdfResultBuilder builder = RdfResultBuilder.forResource(url, this.friend);
					return this.getResult(builder, response, Optional.empty());
				} catch (IOException | URISyntaxException e1) {
					return RdfResultBuilder.forResource(url, this.friend).error(e1.getMessage(), e1);
				}
			});

		} catch (InvocationTargetException e) {
			// execute wraps the real failure as the cause; if there is no cause, the wrapper
			// itself is reported.
			final Throwable cause = Optional.ofNullable(e.getCause()).orElse(e);
			// A 404 or 410 keeps the exception in the result so callers such as
			// OslcArtifactFetcher can detect a missing resource; any other failure keeps only its
			// message.
			if (cause instanceof OAuthProblemException
					&& (((OAuthProblemException) cause).getHttpStatusCode() == HttpStatus.NOT_FOUND.value()
							|| ((OAuthProblemException) cause).getHttpStatusCode() == HttpStatus.GONE.value())) {
				final String message = String.format("The resource at url %s cannot be found", url);
				return RdfResultBuilder.forResource(url, this.friend).error(message, (Exception) cause);
			}
			return RdfResultBuilder.forResource(url, this.friend).error(cause.getMessage());
		} catch (AuthenticationRequired e) {
			// The challenge carries the URL the user must visit, and it is returned as a result
			// rather than thrown.
			return RdfResultBuilder.forResource(url, this.friend).build(e.getChallenge());
		}
	}

	@Override
	public IRdfResult put(RdfModel model, Map<String, String> headers) {
		try {
			return execute(accessor -> {
				try {
					// Serialize the updated model
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The model is serialized to RDF/XML in memory and sent as the PUT body to the
					// model's resource URI.
					model.getRdfModel().write(baos, "RDF/XML", null);
					ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
					final OAuthMessage request = accessor.newRequestMessage("PUT", model.getResource().getURI(),
							Collections.emptyList(), bais);
					request.getHeaders().addAll(headers.entrySet());
					final OAuthResponseMessage response = (OAuthResponseMessage) this.oauthClient.invoke(request,
							ParameterStyle.AUTHORIZATION_HEADER);

					RdfResultBuilder builder = RdfResultBuilder.forResource(model.getResource().getURI(), this.friend);
					return this.getResult(builder, response, Optional.of(model));
				} catch (IOException | URISyntaxException e1) {
					// Unlike get, put rethrows I/O and URI failures unchecked through the lambda.
					// execute then wraps them, so they end up in the
					// InvocationTargetException branch below.
					throw sneakyThrow(e1);
				}
			});
		} catch (InvocationTargetException e) {
			// Same classification as in get, with the model's resource URI standing in for the
			// URL.
			final Throwable cause = Optional.ofNullable(e.getCause()).orElse(e);
			if (cause instanceof OAuthProblemException
					&& (((OAuthProblemException) cause).getHttpStatusCode() == HttpStatus.NOT_FOUND.value()
							|| ((OAuthProblemException) cause).getHttpStatusCode() == HttpStatus.GONE.value())) {
				final String message = String.format("The resource at url %s cannot be found",
						model.getResource().getURI());
				return RdfResultBuilder.forResource(model.getResource().getURI(), this.friend).error(message,
						(Exception) cause);
			}
			return RdfResultBuilder.forResource(model.getResource().getURI(), this.friend).error(cause.getMessage());
		} catch (AuthenticationRequired e) {
			return RdfResultBuilder.forResource(model.getResource().getURI(), this.friend).build(e.getChallenge());
		}
	}

	protected IRdfResult getResult(RdfResultBuilder builder, OAuthResponseMessage response, Optional<RdfModel> input) {
		try {
			// Any 2xx counts as success: 200, 201 and 204 all give 2 after integer division by
			// 100, while 304 gives 3 and is reported as an error without an exception.
			final int statusCode = response.getHttpResponse().getStatusCode();
			if (statusCode / 100 == 2) {
				IHttpResponseView responseView = new OAuth1HttpResponseView(response);
				// The charset from the response decodes the body; a null base URI is passed to the
				// parser.
				String explicitCharset = RdfModelUtils.getCharset(response);
				final byte[] body = responseView.getBody();
				// An empty 2xx body, such as 204 after a PUT, falls back to the model that was
				// sent. When get reaches this with an empty body, input is empty and an empty
				// model is used.
				Model model = body.length == 0
						? input.map(RdfModel::getRdfModel).orElseGet(ModelFactory::createDefaultModel)
						: RdfModelUtils.fromBytes(null, body, explicitCharset);
				return builder.withResponse(responseView).success(model);
			} else {
				String msg = String.format(
						"The requested URL could not be retrieved successfully. The server returned status %s.",
						statusCode);
				LOG.warn(msg);
				return builder.error(msg);
			}
		} catch (IOException e) {
			LOG.warn("IOException while reading status of response.", e);
			return builder
					.error(String.format("The requested URL could not be retrieved successfully: %s", e.getMessage()));
		}
	}

	/**
	 * Runs wrappedFunction with an accessor for this friend after walking the OAuth 1 token steps.
	 * With no stored token, it fetches and stores a request token and throws
	 * AuthenticationRequired. A stored request token is exchanged for an access token before the
	 * call. A failure that needs the user throws AuthenticationRequired with the authorization
	 * URL, and a rejected token is forgotten and a new request token started. Everything else,
	 * including a malformed root services URL, comes back wrapped in InvocationTargetException.
	 */
	public IRdfResult execute(IOAuthFunction<IRdfResult> wrappedFunction)
			throws InvocationTargetException, AuthenticationRequired {
		// An absent token becomes null, which makes the update step request a new request token.
		IOAuth1Token currentOAuthToken = this.oauthTokenService.getCurrentOAuthToken(this.friend.getKey()).orElse(null);

		try {
			URL friendURL = new URL(friend.getRootServicesURI());
			IOAuthServiceProviderLookup authServiceProvider = this.urlToOAuthServiceProvider
					.getOAuthServiceProvider(friendURL);
			OAuthServiceProvider provider = authServiceProvider.getOAuthServiceProvider();

			// The consumer has an empty callback URL; the friend's key and secret are the consumer
			// credentials.
			OAuthConsumer consumer = new OAuthConsumer("", this.friend.getKey(), this.friend.getSecret(), provider);
			consumer.setProperty("HTTP.header.Accept-Encoding", "gzip,compress,deflate");
			OAuthAccessor accessor = new OAuthAccessor(consumer);

			try {
				// The reassignment matters: after a request token is exchanged, the catch below
				// must see the new access token, not the stale request token.
				currentOAuthToken = this.updateOAuthTokenOrThrowIfUserNeeded(currentOAuthToken, accessor, provider);
				return wrappedFunction.apply(accessor);
			} catch (Exception e) {
				// The lambda may wrap the OAuth failure, so one layer is peeled off before the
				// type checks.
				Throwable actualException = this.unwrap(e);
				if (actualException instanceof OAuthProblemException) {
					OAuthProblemException oauthProblemException = (OAuthProblemException) actualException;
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("OAuthProblemException, message=%s, problem=%s",
								oauthProblemException.getMessage(), oauthProblemException.getProblem()));
					}
					// With no current token there is nothing to authorize or forget, so the
					// failure falls through to the rethrow.
					if (currentOAuthToken != null) {
						// Problems such as "permission_unknown" send the user to authorize the
						// current token.
						if (requiresUser(oauthProblemException)) {
							final String userAuthorizationURL = provider.userAuthorizationURL + "?oauth_token="
									+ currentOAuthToken.getToken();
							if (LOG.isDebugEnabled()) {
								LOG.debug(String.format("User must accept OAuth token using %s",
										userAuthorizationURL));
							}
							throw this.newAuthenticationRequired(userAuthorizationURL);
						} else if (isCurrentTokenInvalid(oauthProblemException)) {
							LOG.warn(String.format("OSLC Friend '%s' (%s) rejected OAuth token %s: %s",
									this.friend.getName(), this.friend.getKey(), currentOAuthToken.getToken(),
									oauthProblemException.getProblem()));
							this.oauthTokenService.forgetOAuthToken(currentOAuthToken, this.friend.getKey(), UUID::randomUUID);
							currentOAuthToken = null;
							this.throwAfterRefreshRequestToken(accessor, provider);
						}
					}
				} else if (actualException instanceof OAuthException) {
					OAuthException oauthException = (OAuthException) actualException;
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("OAuthException, message=%s", oauthException.getMessage()));
					}
					// A token that is not an access token at this point means the exchange in
					// updateOAuthTokenOrThrowIfUserNeeded failed, so the user is sent to authorize
					// that request token.
					if (currentOAuthToken != null && !currentOAuthToken.isAccessToken()) {
						final String userAuthorizationURL = provider.userAuthorizationURL + "?oauth_token="
								+ currentOAuthToken.getToken();
						if (LOG.isDebugEnabled()) {
							LOG.debug(String.format("User must accept OAuth token using %s", userAuthorizationURL));
						}
						throw this.newAuthenticationRequired(userAuthorizationURL);
					}
				}
				// Unhandled failures go to the outer catch, which wraps them.
				throw e;
			}
		} catch (Exception e) {
			this.throwWrappedException(e, this.friend);
			// Never reached, because throwWrappedException always throws.
			return null;
		}
	}

	@Override
	public void close() throws IOException {
		HttpClient client = this.oauthClient.getHttpClient();
		// Nothing is closed when the HTTP client is not Closeable.
		if (client instanceof Closeable) {
			((Closeable) client).close();
		}
	}

	private Throwable unwrap(Throwable t) {
		// Peels off one wrapper, such as an InvocationTargetException. An
		// OAuthException is kept even if it has a cause.
		if (!(t instanceof OAuthException) && t.getCause() != null) {
			return t.getCause();
		}
		return t;
	}

	/**
	 * A stored access token is set on the accessor as is. A stored request token is traded for an
	 * access token by a POST, then replaced by it in the token service, so later calls skip the
	 * exchange. A null token never returns, because a new request token is fetched and
	 * AuthenticationRequired is thrown.
	 */
	private IOAuth1Token updateOAuthTokenOrThrowIfUserNeeded(IOAuth1Token currentOAuthToken, OAuthAccessor accessor,
			OAuthServiceProvider provider) throws IOException, OAuthException, URISyntaxException,
			AuthenticationRequired {
		IOAuth1Token result = currentOAuthToken;
		if (result == null) {
			this.throwAfterRefreshRequestToken(accessor, provider);
		} else if (result.isAccessToken()) {
			accessor.accessToken = result.getToken();
			accessor.tokenSecret = result.getSecret();
		} else {
			accessor.requestToken = result.getToken();
			accessor.tokenSecret = result.getSecret();

			// Get access token
			this.oauthClient.getAccessToken(accessor, "POST", null);

			// Forget request token, and remember access token
			this.oauthTokenService.forgetOAuthToken(result, this.friend.getKey(), UUID::randomUUID);
			// The flag true marks the stored token as an access token, which the next execute puts
			// directly on the accessor.
			result = new OAuthToken(UUID.randomUUID(), accessor.accessToken, accessor.tokenSecret, true);
			this.oauthTokenService.storeOAuthToken(result, this.friend.getKey(), UUID::randomUUID);
		}
		return result;
	}

	/**
	 * AuthenticationRequired passes through unchanged so get and put can build a challenge.
	 * Anything else is logged and wrapped, so this method never returns normally.
	 */
	private void throwWrappedException(Exception e, IOAuthFriend friendDTO)
			throws AuthenticationRequired, InvocationTargetException {
		if (e instanceof AuthenticationRequired) {
			throw (AuthenticationRequired) e;
		}
		LOG.warn(String.format("An exception occurred while contacting OSLC Friend '%s' (%s): %s", friendDTO.getName(),
				friendDTO.getKey(), e.getMessage()));
		if (LOG.isDebugEnabled()) {
			LOG.debug(e.getMessage(), e);
		}
		throw new InvocationTargetException(e);
	}

	/**
	 * Accepts any Throwable; anything that is not an OAuthProblemException gives false.
	 */
	public static boolean requiresUserForOAuth(Throwable t) {
		if (t instanceof OAuthProblemException) {
			OAuthProblemException e = (OAuthProblemException) t;
			return requiresUser(e);
		}
		return false;
	}

	/**
	 * Only these two problem codes mean the user must authorize; a null problem gives false.
	 */
	private static boolean requiresUser(OAuthProblemException e) {
		if (e.getProblem() != null) {
			switch (e.getProblem()) {
			case "additional_authorization_required":
			case "permission_unknown":
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Named rejection codes return true and any other code returns false. With no problem code, an
	 * "HTTP status" parameter equal to 400 counts as rejection, and a missing parameter does not.
	 */
	private boolean isCurrentTokenInvalid(OAuthProblemException e) {
		if (e.getProblem() != null) {
			switch (e.getProblem()) {
			case "invalid_expired_token":
			case "token_expired":
			case "token_revoked":
			case "token_rejected":
			case "user_refused":
				return true;
			default:
				return false;
			}
		} else {
			if (e.getParameters().containsKey("HTTP status")) {
				Integer httpStatus = (Integer) e.getParameters().get("HTTP status");
				return httpStatus == 400;
			}
		}
		return false;
	}

	/**
	 * Always ends in an exception. The new request token is stored unapproved (false) for the
	 * friend, so the next execute exchanges it once the user has granted access.
	 */
	private void throwAfterRefreshRequestToken(OAuthAccessor accessor, OAuthServiceProvider provider)
			throws IOException, URISyntaxException, OAuthException, AuthenticationRequired {
		this.oauthClient.getRequestToken(accessor, "POST");
		IOAuth1Token token = new OAuthToken(UUID.randomUUID(), accessor.requestToken, accessor.tokenSecret, false);
		this.oauthTokenService.storeOAuthToken(token, this.friend.getKey(), UUID::randomUUID);

		// The token is appended as the oauth_token query parameter of the provider's authorization
		// URL.
		final String userAuthorizationURL = provider.userAuthorizationURL + "?oauth_token=" + token.getToken();
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("User must accept OAuth token using %s", userAuthorizationURL));
		}
		throw this.newAuthenticationRequired(userAuthorizationURL);
	}

	private AuthenticationRequired newAuthenticationRequired(String userAuthorizationURL) {
		// The descriptor gives the friend's key and name so the caller knows which friend to
		// authorize.
		final OAuth1AuthenticationChallenge challenge = new OAuth1AuthenticationChallenge(userAuthorizationURL,
				String.format("Please grant access to friend '%s' on your behalf.", friend.getName()));
		return new AuthenticationRequired(challenge,
				new FriendDescriptor(friend.getKey(), friend.getName()));
	}

	/**
	 * Rethrows the given throwable without declaring it, so that checked exceptions can escape lambdas.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
