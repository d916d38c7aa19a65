/*
 * Serves the OAuth 1.0 endpoints under /oauth: a consumer gets a request token, then trades it for
 * an access token, and /request/provKey registers a provisional consumer key. Each token request
 * goes through validateMessage, which looks up the consumer, loads any token secret and validates
 * the message with OAuthValidator, before ITokenStrategy creates or checks tokens. Replies are
 * form-encoded with no-cache headers, and any OAuthException becomes a 401 through
 * respondWithOAuthProblem. The GET handlers forward to the POST ones.
 */
package fr.brarivan.perseus.server.oauth.app.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.api.ITokenStrategy;
import fr.brarivan.perseus.server.oauth.configuration.OauthProperties;
import fr.brarivan.perseus.server.oauth.dto.OAuthConsumerReqDTO;
import fr.brarivan.perseus.server.oauth.dto.OAuthProvisionalKeyDTO;
import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthConsumerService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthValidator;
import fr.brarivan.perseus.server.oauth.app.servlet.OAuthServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RequestMapping("/oauth")
@RestController
public class OAuthConsumerController {
	
	private static final Logger LOG = LoggerFactory.getLogger(OAuthConsumerController.class);


	@Autowired
	private OauthProperties oauthProps;

	@Autowired
	private ITokenStrategy tokenStrategy;

	@Autowired
	private OAuthValidator oauthValidator;

	@Autowired
	private IOAuthConsumerService oauthConsumerStore;

	@GetMapping(path = "/request/token")
	public ResponseEntity<String> doGetRequestToken(final HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		if (LOG.isDebugEnabled()) {
			LOG.debug( "GET /oauth/request/token");
		}
		// Delegates so GET and POST share one code path and give the same response.
		return doPostRequestToken(req, resp);
	}

	@PostMapping(path = "/request/token")
	public ResponseEntity<String> doPostRequestToken(final HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		if (LOG.isDebugEnabled()) {
			LOG.debug( "POST /oauth/request/token");
		}
		try {
			final OAuthMessage message = OAuthServlet.getMessage(req, null);
			final OAuthAccessor accessor = validateMessage(message);

			// The strategy must leave requestToken and tokenSecret set on the accessor, since both
			// are read into the response below.
			tokenStrategy.generateRequestToken(message, accessor);

			// oauth_callback_confirmed is added only when a callback is stored for the new request
			// token.
			boolean callbackConfirmed = confirmCallback(accessor);

			if (LOG.isInfoEnabled()) {
				LOG.info(String.format(
						"Request emitted from remote host %s for an OAuth-1.0 Request Token granted. This token must be traded for an Access Token to grant access from remote server.",
						getRemoteHost(req)));
			}

			return respondWithToken(accessor.requestToken, accessor.tokenSecret, callbackConfirmed);

		} catch (OAuthException e) {
			return respondWithOAuthProblem(e, req, resp);
		}
	}
	
	/* Tells whether a callback was registered for the request token. */
	protected boolean confirmCallback(final OAuthAccessor accessor) throws OAuthException {
		// Any non-null callback counts as confirmed; null means none was registered.
		return tokenStrategy.getCallback(accessor.requestToken) != null;
	}

	@GetMapping(path = "/request/accessToken")
	public ResponseEntity<String> doGetAccessToken(final HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		if (LOG.isDebugEnabled()) {
			LOG.debug( "GET /oauth/request/accessToken");
		}
		return doPostAccessToken(req, resp);
	}

	@PostMapping(path = "/request/accessToken")
	public ResponseEntity<String> doPostAccessToken(final HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		if (LOG.isDebugEnabled()) {
			LOG.debug( "POST /oauth/request/accessToken");
		}
		try {
			final OAuthMessage message = OAuthServlet.getMessage(req, null);
			final OAuthAccessor accessor = validateMessage(message);

			// Make sure token is valid.
			tokenStrategy.validateRequestToken(message);
			// Validate "Verification Code" unless the server model allows
			// OAuth 1.0
			if(!oauthProps.isV10Allowed()) {
				// The verification code is checked only when isV10Allowed is false, so allowing
				// OAuth 1.0 lets the exchange go ahead without one.
				tokenStrategy.validateVerificationCode(message);
			}

			// The request token and, when required, the verification code are checked first, so a
			// failed check throws before any access token is generated.
			tokenStrategy.generateAccessToken(message, accessor);

			if (LOG.isInfoEnabled()) {
				LOG.info(String.format(
						"Request emitted from remote host %s for an OAuth-1.0 Access Token granted. Access on behalf of user will now be allowed with this access token.", getRemoteHost(req) ));
			}

			// The two-argument overload never adds oauth_callback_confirmed, which only the
			// request-token reply sends here.
			return respondWithToken(accessor.accessToken, accessor.tokenSecret);

		} catch (OAuthException e) {
			return respondWithOAuthProblem(e, req, resp);
		}
	}

	@PostMapping(path = "/request/provKey", produces = "application/json")
	public ResponseEntity<OAuthProvisionalKeyDTO> provisionalKey(HttpServletRequest req) throws IOException {
		if (LOG.isDebugEnabled()) {
			LOG.debug( "POST /oauth/request/provKey");
		}
		// Jackson reports malformed JSON with an exception that is an IOException, which this
		// handler declares.
		OAuthConsumerReqDTO reqBody = new ObjectMapper().readValue(req.getInputStream(), OAuthConsumerReqDTO.class);
		String name = reqBody.getName();
		if (name == null || name.isBlank()) {
			// A missing or blank name falls back to the caller's host name as resolved by
			// getRemoteHost.
			name = getRemoteHost(req);
		}

		String secret = reqBody.getSecret();
		// parseBoolean gives true only for "true" in any letter case; null or any other text gives
		// false.
		boolean trusted = Boolean.parseBoolean(reqBody.getTrusted());
		// The consumer key is a random UUID string, and it is the only value set on the response
		// body.
		String key = UUID.randomUUID().toString();

		PerseusOAuthConsumer consumer = new PerseusOAuthConsumer(key, secret);
		consumer.setName(name);
		consumer.setProvisional(true);
		consumer.setTrusted(trusted);

		this.oauthConsumerStore.addConsumer(consumer, UUID::randomUUID);

		OAuthProvisionalKeyDTO body = new OAuthProvisionalKeyDTO();
		body.setKey(key);

		return ResponseEntity.ok()
				.header(HttpHeaders.CACHE_CONTROL, CacheControl.noCache().getHeaderValue()).body(body);
	}

	protected OAuthAccessor validateMessage(final OAuthMessage message) throws OAuthException, IOException {
		// A null from getConsumer becomes OAuthProblemException "consumer_key_rejected", which the
		// token handlers turn into a 401.
		final PerseusOAuthConsumer consumer = Optional.ofNullable(this.oauthConsumerStore.getConsumer(message))
				.orElseThrow(() -> new OAuthProblemException("consumer_key_rejected"));
				
		final OAuthAccessor accessor = new OAuthAccessor(consumer);

		String token = message.getToken();
		// The secret is loaded only when the message carries a token, as in the access-token step,
		// since the secret is part of the signing key; a request-token call normally carries none.
		if (token != null) {
			accessor.tokenSecret = tokenStrategy.getTokenSecret(token);
		}

		try {
			oauthValidator.validateMessage(message, accessor);
		} catch (URISyntaxException e) {
			// A URISyntaxException is not an OAuthException, so it skips the 401 path and becomes
			// a 500.
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
		return accessor;
	}

	protected ResponseEntity<String> respondWithToken(final String token, final String tokenSecret)
			throws IOException {
		return respondWithToken(token, tokenSecret, false);
	}

	protected ResponseEntity<String> respondWithToken(final String token, final String tokenSecret,
			final boolean callbackConfirmed) throws IOException {
		// Example: token "abc" and secret "xyz" with callbackConfirmed give
		// oauth_token=abc&oauth_token_secret=xyz&oauth_callback_confirmed=true; OAuth.newList
		// takes alternating names and values.
		final List<OAuth.Parameter> oAuthParameters = OAuth.newList("oauth_token", token, "oauth_token_secret", tokenSecret);

		if (callbackConfirmed) {
			oAuthParameters.add(new OAuth.Parameter("oauth_callback_confirmed", "true"));
		}

		final String responseBody = OAuth.formEncode(oAuthParameters);
		return ResponseEntity.ok().contentType(MediaType.APPLICATION_FORM_URLENCODED)
				.header(HttpHeaders.CACHE_CONTROL, CacheControl.noCache().getHeaderValue()).body(responseBody);
	}

	protected ResponseEntity<String> respondWithOAuthProblem(OAuthException e, HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ServletException {
		// handleException receives the raw response and the configured realm; the returned entity
		// is a 401 with no body.
		OAuthServlet.handleException(resp, e, oauthProps.getRealm());
		return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
	}

	private String getRemoteHost(HttpServletRequest req) {
		try {
			// Tries a reverse lookup of the client address for logs and default consumer names; on
			// any exception the raw getRemoteHost value is used instead.
			return InetAddress.getByName(req.getRemoteHost()).getCanonicalHostName();
		} catch (Exception e) {
			return req.getRemoteHost();
		} 
	}

}
