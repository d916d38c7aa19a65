/*
 * Runs the provider side of the OAuth 1.0 token lifecycle. A request token is generated and kept
 * only in an in-memory map, bound to the current account when authorized, and given a verification
 * code. It is then exchanged for an access token, which is saved in the repository and cached in
 * the same map. Access tokens are looked up in the map first and loaded from the repository on a
 * miss. They are checked for consumer key and age, and turned into Spring Security authentications
 * for enabled accounts. The exchange and rejection lock on the map, and expired or revoked tokens
 * are disposed, deleted and evicted.
 */
package fr.brarivan.perseus.server.oauth.infra;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.oauth.api.IOAuth1User;
import fr.brarivan.perseus.server.oauth.api.IOAuthConsumerTokenStore;
import fr.brarivan.perseus.server.oauth.api.ITokenStrategy;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthConsumerToken;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthConsumerTokenRepository;
import fr.brarivan.perseus.server.oauth.dto.AbstractPerseusToken;
import fr.brarivan.perseus.server.oauth.dto.PerseusAccessToken;
import fr.brarivan.perseus.server.oauth.dto.PerseusRequestToken;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.eclipse.sirius.components.events.ICause;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.keygen.KeyGenerators;
import org.springframework.stereotype.Component;

@Component
public class PerseusConsumerTokenStrategy implements ITokenStrategy, IOAuthConsumerTokenStore {

	private static final Logger LOG = LoggerFactory.getLogger(PerseusConsumerTokenStrategy.class);

	private final Clock clock;

	private final IOAuthConsumerTokenRepository consumerTokenRepository;

	private final IAccountSearchService accountSearchService;

	private final ICurrentAccountService currentAccountService;

	/**
	 * Holds both request tokens and access tokens, keyed by token string. Request tokens live only
	 * here, so removing an entry ends that flow, while access tokens can be reloaded from the
	 * repository.
	 */
	private final Map<String, AbstractPerseusToken> consumerTokenCache;

	/**
	 * Maximum age of an access token, parsed as an ISO-8601 duration; the default PT8H means eight
	 * hours.
	 */
	private final Duration oauth1TokenValidity;

	public PerseusConsumerTokenStrategy(IOAuthConsumerTokenRepository consumerTokenRepository,
			IAccountSearchService accountSearchService, ICurrentAccountService currentAccountService,
			@Qualifier("consumerTokenCache") Map<String, AbstractPerseusToken> consumerTokenCache,
			@Qualifier("microSecondClock") Clock clock,
			@Value("${perseus.oauth.token.validity:PT8H}") String oauth1TokenValidity) {
		this.consumerTokenRepository = Objects.requireNonNull(consumerTokenRepository);
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.currentAccountService = Objects.requireNonNull(currentAccountService);
		// The wrapper makes single get, put and remove calls atomic, but compound steps still need
		// synchronized on this wrapper, which is its own lock object.
		this.consumerTokenCache = Collections.synchronizedMap(consumerTokenCache);
		this.clock = Objects.requireNonNull(clock);
		// Duration.parse throws on a malformed value, so a bad property makes bean creation fail.
		this.oauth1TokenValidity = Duration.parse(oauth1TokenValidity);
	}

	@Override
	public void generateRequestToken(OAuthMessage oAuthMessage, OAuthAccessor accessor)
			throws OAuthException, IOException {
		// The token and secret are independent random values, written onto the accessor for the
		// caller as well as cached below.
		accessor.requestToken = generateToken();
		accessor.tokenSecret = generateToken();
		// When the consumer sent no callback, null is stored in the request token.
		String callbackURI = oAuthMessage.getParameter("oauth_callback");
		PerseusRequestToken prt = new PerseusRequestToken(UUID.randomUUID(), accessor.requestToken,
				accessor.tokenSecret, accessor.consumer.consumerKey, callbackURI);
		// Until it is exchanged, the request token exists nowhere but in this map.
		consumerTokenCache.put(accessor.requestToken, prt);
	}

	@Override
	public String validateRequestToken(OAuthMessage requestMessage) throws OAuthException, IOException {
		// Throws token_rejected if the token is unknown or is not a request token; otherwise
		// yields the consumer key it was issued to.
		return getRequestToken(requestMessage.getToken()).getConsumerKey();
	}

	@Override
	public String getCallback(String requestToken) throws OAuthException {
		PerseusRequestToken prt = getRequestToken(requestToken);
		return prt.getCallbackURI();
	}

	@Override
	public void markRequestTokenAuthorized(String requestToken) throws OAuthException {
		// The account recorded here is the one generateAccessToken later issues the access token
		// for.
		final UUID accountId = this.currentAccountService.getCurrentAccountId();
		this.getRequestToken(requestToken).setAccountId(accountId);
	}

	@Override
	public boolean isRequestTokenAuthorized(String requestToken) throws OAuthException {
		return getRequestToken(requestToken).isAuthorized();
	}

	@Override
	public String generateVerificationCode(String requestToken) throws OAuthException {
		// A new code replaces any earlier one, so only the latest verifier passes
		// validateVerificationCode.
		String result = generateToken();
		getRequestToken(requestToken).setVerificationCode(result);
		return result;
	}

	@Override
	public void validateVerificationCode(OAuthMessage requestMessage) throws OAuthException, IOException {
		final String verificationCode = requestMessage.getParameter("oauth_verifier");
		if (verificationCode == null) {
			throw new OAuthProblemException("oauth_parameters_absent");
		}
		final PerseusRequestToken prt = getRequestToken(requestMessage.getToken());
		// Calling equals on the supplied value means a token that never got a code rejects every
		// verifier.
		if (!verificationCode.equals(prt.getVerificationCode())) {
			throw new OAuthProblemException("oauth_parameters_rejected");
		}
	}

	@Override
	public void generateAccessToken(OAuthMessage requestMessage, OAuthAccessor accessor)
			throws OAuthException, IOException {
		String requestToken = requestMessage.getToken();

		// This check runs outside the lock and throws token_rejected for an unknown token before
		// authorization is even considered.
		if (!isRequestTokenAuthorized(requestToken)) {
			throw new OAuthProblemException("additional_authorization_required");
		}

		UUID accountId;
		synchronized (consumerTokenCache) {
			// Looked up again under the lock, since a concurrent exchange between the check and the
			// lock may already have removed it.
			final PerseusRequestToken oldRequestToken = getRequestToken(requestToken);
			// Removing the request token before storing the access token makes the exchange
			// one-shot: a second exchange with the same token finds nothing and is rejected.
			consumerTokenCache.remove(requestToken);
			accountId = oldRequestToken.getAccountId();
			try {
				PerseusAccessToken pat = storeNewAccessToken(accessor, accountId);
				consumerTokenCache.put(pat.getToken(), pat);
			} catch (RuntimeException e) {
				// Repository failures surface as the declared IOException. By then the request
				// token is already gone, so the consumer must restart the flow.
				throw new IOException(e);
			}
		}
		// The account lookup only feeds the log line, so it is skipped when info logging is off.
		if (LOG.isInfoEnabled()) {
			Account account = this.accountSearchService.findAllById(List.of(accountId)).get(0);
			LOG.info(String.format("New OAuth-1.0 access token created for user '%s' with account '%s'",
					account.getUsername(), accountId));
		}
	}

	@Override
	public Optional<Authentication> getAuthentication(String token) {
		// Only cached access tokens count. A request token, or an access token not yet loaded from
		// the repository, yields empty, and a null from toAuthentication also becomes empty
		// through map.
		return Optional.ofNullable(consumerTokenCache.get(token)) //
				.filter(PerseusAccessToken.class::isInstance) //
				.map(PerseusAccessToken.class::cast) //
				.map(this::toAuthentication);
	}

	/**
	 * Returns null when the account is missing or disabled, and evicts the token from the cache in
	 * both cases; the repository row is left in place.
	 */
	private OAuth1AuthenticationToken toAuthentication(PerseusAccessToken token) {
		Optional<Account> optAccount = this.accountSearchService.findAllById(List.of(token.getAccountId())).stream()
				.findAny();
		if (optAccount.isEmpty()) {
			consumerTokenCache.remove(token.getToken());
			LOG.error(String.format(
					"Attempt to convert an access token into an Authentication rejected because account with id '%s' doesn't exist.",
					token.getAccountId()));
			return null;
		} else if (!optAccount.get().isEnabled()) {
			consumerTokenCache.remove(token.getToken());
			LOG.error(String.format(
					"Attempt to convert an access token into an Authentication rejected because account of user '%s' with id '%s' is disabled.",
					optAccount.get().getUsername(), token.getAccountId()));
			return null;
		} else {
			Account account = optAccount.get();
			IOAuth1User principal = new PerseusOAuth1User(account.getId(), account.getUsername());
			OAuth1AuthenticationToken result = new OAuth1AuthenticationToken(token, principal);
			// Set explicitly because the two-argument constructor leaves the token
			// unauthenticated.
			result.setAuthenticated(true);
			return result;
		}
	}

	@Override
	public void validateAccessToken(OAuthMessage accessMessage, OAuthAccessor accessor)
			throws OAuthException, IOException {
		// Throws token_used for a request token and token_rejected for an unknown one, before the
		// consumer key is compared.
		PerseusAccessToken accessToken = getAccessToken(accessMessage.getToken());
		String actualConsumerKey = accessToken.getConsumerKey();
		// An access token may only be used by the consumer it was issued to.
		if (!accessor.consumer.consumerKey.equals(actualConsumerKey)) {
			throw new OAuthProblemException("token_rejected");
		}
		// The age check comes after the consumer check, so a foreign consumer gets token_rejected
		// even for an expired token.
		if (isExpired(accessToken)) {
			if (LOG.isInfoEnabled()) {
				String account = this.accountSearchService.findAllById(List.of(accessToken.getAccountId())).stream()
						.findFirst().map(Account::getUsername).map(username -> String.format("user '%s'", username))
						.orElse("missing user");

				LOG.info(String.format("Removing expired OAuth-1.0 access token of %s with account '%s'", account,
						accessToken.getAccountId()));
			}
			// Purge the expired token, so it will be reported as unknown on the
			// next attempt.
			removeToken(accessToken.getToken());
			throw new OAuthProblemException("token_expired");
		} else {
			// Set the token secret so it can be used to verify the message
			// signature.
			accessor.tokenSecret = getTokenSecret(accessMessage.getToken());
		}
	}

	/**
	 * Checks if given token is expired.
	 * 
	 * @param accessToken
	 *            the access token to check.
	 * @return {@code true} if given token is expired.
	 */
	private boolean isExpired(PerseusAccessToken accessToken) {
		// With the default eight-hour validity, a token created at 09:00 is valid through 17:00
		// exactly and expired from the next microsecond. A creation time later than now also
		// counts as expired.
		Duration offset = Duration.between(accessToken.getCreationDate(), clock.instant());
		return offset.isNegative() || offset.compareTo(oauth1TokenValidity) > 0;
	}

	@Override
	public String getTokenSecret(String token) throws OAuthException {
		// Checks the cache first, which covers both request and access tokens, then falls back to
		// loading an access token from the repository, which also caches it.
		String secret = Optional.ofNullable(consumerTokenCache.get(token)) //
				.map(AbstractPerseusToken::getSecret) //
				.orElseGet(() -> Optional.ofNullable(loadAndCacheAccessToken(token)) //
						.map(AbstractPerseusToken::getSecret) //
						.orElse(null)); //
		if (secret == null) {
			throw new OAuthProblemException("token_rejected");
		}
		return secret;
	}

	@Override
	public void rejectRequestToken(String token) {
		// Removes whatever is stored under this key, request or access token alike. The lock
		// orders the removal against an exchange in progress in generateAccessToken.
		synchronized (consumerTokenCache) {
			consumerTokenCache.remove(token);
		}
	}

	private PerseusAccessToken storeNewAccessToken(OAuthAccessor accessor, UUID accountId) {
		// The access token and secret are fresh random values, unrelated to the request token's.
		OAuthConsumerToken consumerToken = OAuthConsumerToken.newOAuthConsumerToken().token(generateToken())
				.secret(generateToken()).account(AggregateReference.to(accountId))
				.consumerKey(accessor.consumer.consumerKey).build(UUID::randomUUID, clock);
		this.consumerTokenRepository.save(consumerToken);

		// Clearing requestToken and setting the access token and secret leaves the accessor
		// describing the new access token for the caller.
		accessor.requestToken = null;
		accessor.accessToken = consumerToken.getToken();
		accessor.tokenSecret = consumerToken.getSecret();

		return convert(consumerToken);
	}

	protected String generateToken() {
		// 32 random bytes, Base64url-encoded without padding, give a 43-character string usable in
		// URLs and OAuth parameters.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(KeyGenerators.secureRandom(32).generateKey());
	}

	public PerseusRequestToken getRequestToken(String token) throws OAuthProblemException {
		AbstractPerseusToken result = consumerTokenCache.get(token);
		// The instanceof test also fails for null, so unknown tokens and access tokens both yield
		// token_rejected.
		if (!(result instanceof PerseusRequestToken)) {
			throw new OAuthProblemException("token_rejected");
		}
		return (PerseusRequestToken) result;
	}

	protected PerseusAccessToken getAccessToken(String token) throws OAuthProblemException {
		AbstractPerseusToken result = consumerTokenCache.get(token);
		if (result instanceof PerseusRequestToken) {
			// The token exists but is not an access token
			throw new OAuthProblemException("token_used");
		}
		// On a cache miss the repository is consulted, and a hit is cached for later calls.
		if (result == null) {
			result = loadAndCacheAccessToken(token);
		}
		if (result == null) {
			throw new OAuthProblemException("token_rejected");
		}
		return (PerseusAccessToken) result;
	}

	/**
	 * Revokes the token with the given id.
	 * 
	 * @param tokenId
	 *            the id of the token to revoke.
	 * @param cause
	 *            the cause of the disposal.
	 * @return {@code true} iff the revocation succeed.
	 */
	public boolean revokeConsumerToken(UUID tokenId, ICause cause) {
		return consumerTokenRepository.findById(tokenId) //
				.map(t -> {
					// The entity is disposed with the caller's cause before it is deleted. When no
					// row has this id, the result is false and the cache is left untouched.
					t.dispose(this.clock, cause);
					this.consumerTokenRepository.delete(t);
					consumerTokenCache.remove(t.getToken());
					return true;
				}).orElse(false);
	}

	/**
	 * Removes the token from the repository and the cache.
	 * 
	 * @param token
	 *            the token to remove.
	 */
	private void removeToken(String token) {
		// Invalidate token in store
		this.consumerTokenRepository.findByToken(token).ifPresent(consumerToken -> {
			// Passes UUID::randomUUID where revokeConsumerToken passes the caller's cause.
			consumerToken.dispose(this.clock, UUID::randomUUID);
			this.consumerTokenRepository.delete(consumerToken);
		});
		// Remove token from cache
		consumerTokenCache.remove(token);
	}

	/**
	 * Loads the access token with the given value from the repository, store it in
	 * the cache and return the new token.
	 * 
	 * @param token
	 *            the access token value.
	 * @return the access token loaded from the read-store if it exists, {@code null}
	 *         otherwise.
	 */
	private PerseusAccessToken loadAndCacheAccessToken(String token) {
		return consumerTokenRepository //
				.findByToken(token) //
				.map(this::convert) //
				.map(result -> {
					// Later lookups of this token are then served from the map without reaching
					// the repository.
					consumerTokenCache.put(token, result);
					return result;
				}) //
				.orElse(null); //
	}

	private PerseusAccessToken convert(OAuthConsumerToken consumerToken) {
		// The account is held as an aggregate reference, so only its id is copied into the access
		// token.
		return new PerseusAccessToken(consumerToken.getId(), consumerToken.getToken(), consumerToken.getSecret(),
				consumerToken.getConsumerKey(), consumerToken.getAccount().getId(), consumerToken.getCreationDate());
	}

}
