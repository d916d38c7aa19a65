/*
 * Issues and checks OAuth 1.0 request and access tokens, keeping them in one shared in-memory map
 * keyed by token string. Request tokens exist only in that map: generateRequestToken creates one,
 * markRequestTokenAuthorized binds it to the current account, generateVerificationCode sets the
 * verifier, and validateVerificationCode checks it. generateAccessToken then swaps the request
 * token for an access token, which is cached and persisted through the repository. Access tokens
 * missing from the map are reloaded from the repository on demand, validateAccessToken checks the
 * consumer key and the token's age, and getAuthentication turns a cached access token into a
 * Spring Security authentication.
 */
package fr.brarivan.perseus.server.oauth.infra;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.oauth.api.IOAuth1User;
import fr.brarivan.perseus.server.oauth.api.ITokenStrategy;
import fr.brarivan.perseus.server.oauth.dto.AbstractPerseusToken;
import fr.brarivan.perseus.server.oauth.dto.PerseusAccessToken;
import fr.brarivan.perseus.server.oauth.dto.PerseusRequestToken;
import fr.brarivan.perseus.server.oauth.entities.IOAuthConsumerToken;
import fr.brarivan.perseus.server.oauth.entities.IOAuthEntityFactory;
import fr.brarivan.perseus.server.oauth.repositories.IOAuthConsumerTokenRepository;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class PerseusConsumerTokenStrategy implements ITokenStrategy {
	private static final Logger LOG = LoggerFactory.getLogger(PerseusConsumerTokenStrategy.class);

	private final Clock clock;

	private final IOAuthConsumerTokenRepository consumerTokenRepository;

	private final IAccountSearchService accountSearchService;

	private final ICurrentAccountService currentAccountService;

	private final IOAuthEntityFactory oauthEntityFactory;

	/**
	 * Holds request and access tokens together. Lookups tell them apart by type, and blocks that
	 * must check and then change an entry lock on this wrapped map.
	 */
	private final Map<String, AbstractPerseusToken> consumerTokenCache;

	/**
	 * Maximum age of an access token. The default PT8H is eight hours in ISO-8601 duration
	 * notation.
	 */
	private final Duration oauth1TokenValidity;

	private final IRoleSearchService roleSearchService;

	public PerseusConsumerTokenStrategy(IOAuthEntityFactory oauthEntityFactory, IOAuthConsumerTokenRepository consumerTokenRepository, IAccountSearchService accountSearchService, ICurrentAccountService currentAccountService, @Qualifier("consumerTokenCache") Map<String, AbstractPerseusToken> consumerTokenCache, @Qualifier("microSecondClock") Clock clock, @Value("${perseus.oauth.token.validity:PT8H}") String oauth1TokenValidity, IRoleSearchService roleSearchService) {
		this.oauthEntityFactory = Objects.requireNonNull(oauthEntityFactory);
		this.consumerTokenRepository = Objects.requireNonNull(consumerTokenRepository);
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.currentAccountService = Objects.requireNonNull(currentAccountService);
		// The synchronizedMap wrapper makes single calls atomic. The wrapper is also the monitor
		// that the synchronized blocks below lock on.
		this.consumerTokenCache = Collections.synchronizedMap(consumerTokenCache);
		this.clock = Objects.requireNonNull(clock);
		// A malformed duration string makes Duration.parse throw, so the bean fails at
		// construction rather than at first use.
		this.oauth1TokenValidity = Duration.parse(oauth1TokenValidity);
		this.roleSearchService = Objects.requireNonNull(roleSearchService);
	}

	/**
	 * The token and its secret are independent random UUID strings. They are set on the accessor
	 * so the OAuth library can return them, while the request token itself is only cached here,
	 * never persisted.
	 */
	public void generateRequestToken(final OAuthMessage message, final OAuthAccessor accessor)
			throws OAuthException, IOException {
		accessor.requestToken = generateToken();
		accessor.tokenSecret = generateToken();
		final String callbackURI = message.getParameter("oauth_callback");
		final PerseusRequestToken prt = new PerseusRequestToken(accessor.requestToken, accessor.tokenSecret, accessor.consumer.consumerKey, callbackURI);
		// A plain put replaces any entry with the same key; only access tokens get a uniqueness
		// check.
		consumerTokenCache.put(accessor.requestToken, prt);
	}

	@Override
	public String validateRequestToken(OAuthMessage message) throws OAuthException, IOException {
		return getRequestToken(message.getToken()).getConsumerKey();
	}

	@Override
	public String getCallback(String requestToken) throws OAuthException {
		PerseusRequestToken prt = getRequestToken(requestToken);
		return prt.getCallbackURI();
	}

	/**
	 * Records the currently authenticated account on the request token. An unknown token makes
	 * getRequestToken throw token_rejected before anything changes.
	 */
	public void markRequestTokenAuthorized(final String requestToken) throws OAuthException {
		final UUID accountId = currentAccountService.getCurrentAccountId();
		getRequestToken(requestToken).setAccountId(accountId);
	}

	@Override
	public boolean isRequestTokenAuthorized(String requestToken) throws OAuthException {
		return getRequestToken(requestToken).isAuthorized();
	}

	/**
	 * Calling this again replaces the stored code, so only the latest verifier is accepted.
	 */
	public String generateVerificationCode(final String requestToken) throws OAuthException {
		final String result = generateToken();
		getRequestToken(requestToken).setVerificationCode(result);
		return result;
	}

	@Override
	public void validateVerificationCode(final OAuthMessage message) throws OAuthException, IOException {
		final String verificationCode = message.getParameter("oauth_verifier");
		if (verificationCode == null) {
			throw new OAuthProblemException("oauth_parameters_absent");
		}

		final PerseusRequestToken prt = getRequestToken(message.getToken());
		// If no code was ever generated, equals(null) is false and the request is rejected.
		if (!verificationCode.equals(prt.getVerificationCode())) {
			throw new OAuthProblemException("oauth_parameters_rejected");
		}
	}

	@Override
	public void generateAccessToken(OAuthMessage message, OAuthAccessor accessor) throws OAuthException, IOException {
		final String requestToken = message.getToken();
		if (!isRequestTokenAuthorized(requestToken)) {
			throw new OAuthProblemException("additional_authorization_required");
		}

		final UUID accountId;
		// Holding the map's lock makes the remove and the new insert atomic. If two exchanges of
		// the same request token race, only the first gets a non-null remove; the second gets
		// token_rejected.
		synchronized (consumerTokenCache) {
			PerseusRequestToken oldRequestToken = (PerseusRequestToken) consumerTokenCache.remove(requestToken);
			if (oldRequestToken == null) {
				throw new OAuthProblemException("token_rejected");
			}
			accountId = oldRequestToken.getAccountId();

			// warning : the access token is stored after being cached
			final PerseusAccessToken pat = createAccessToken(accessor, accountId);
			// If persistence fails, the cached access token is removed so an unsaved token cannot
			// be used. The request token stays consumed, so the client must start over, and the
			// error surfaces as an IOException.
			try {
				storeAccessToken(accountId, pat);
			} catch (RuntimeException e) {
				consumerTokenCache.remove(pat.getToken());
				throw new IOException(e);
			}
		}

		if (LOG.isInfoEnabled()) {
			final Account account = accountSearchService.findAllById(List.of(accountId)).get(0);
			LOG.info(String.format("New OAuth-1.0 access token created for user '%s' with account '%s'", account.getUsername(), accountId));
		}
	}

	/**
	 * Only the cache is consulted here, with no repository fallback. Request tokens give an empty
	 * result, and so does a null returned by toAuthentication, because Optional.map treats null as
	 * empty.
	 */
	@Override
	public Optional<Authentication> getAuthentication(String token) {
		return Optional.ofNullable(this.consumerTokenCache.get(token))
			.filter(PerseusAccessToken.class::isInstance)
			.map(PerseusAccessToken.class::cast)
			.map(this::toAuthentication);
	}

	/**
	 * A missing or disabled account evicts the token from the cache only, not from the repository.
	 * A role that cannot be found makes orElseThrow throw. A role named ADMIN becomes the single
	 * authority ROLE_ADMIN.
	 */
	private OAuth1AuthenticationToken toAuthentication(PerseusAccessToken token) {
		var optAccount = this.accountSearchService.findAllById(List.of(token.getAccountId())).stream().findAny();
		if (optAccount.isEmpty()) {
			this.consumerTokenCache.remove(token.getToken());
			LOG.error(String.format("Attempt to convert an access token into an Authentication rejected because account with id '%s' doesn't exist.", token.getAccountId()));
			return null;
		} else if (!optAccount.get().isEnabled()) {
			this.consumerTokenCache.remove(token.getToken());
			LOG.error(String.format("Attempt to convert an access token into an Authentication rejected because account of user '%s' with id '%s' is disabled.", optAccount.get().getUsername(), token.getAccountId()));
			return null;
		} else {
			var account = optAccount.get();
			var role = this.roleSearchService.findById(account.getRole().getId()).orElseThrow();
			IOAuth1User principal = new PerseusOAuth1User(account.getId(), account.getUsername());
			var result = new OAuth1AuthenticationToken(token, principal, List.of(new SimpleGrantedAuthority("ROLE_" + role.getName())));
			result.setAuthenticated(true);
			return result;
		}
	}

	@Override
	public void validateAccessToken(OAuthMessage message, OAuthAccessor accessor) throws OAuthException, IOException {
		// getAccessToken may load the token from the repository and cache it, so it can be checked
		// even after a restart of the cache.
		final PerseusAccessToken accessToken = getAccessToken(message.getToken());

		final String actualConsumerKey = accessToken.getConsumerKey();
		if (!accessor.consumer.consumerKey.equals(actualConsumerKey)) {
			throw new OAuthProblemException("token_rejected");
		}

		// An expired token is deleted from the repository and the cache before token_expired is
		// thrown, so retries get token_rejected instead.
		if (isExpired(accessToken)) {
			if (LOG.isInfoEnabled()) {
				var account = this.accountSearchService.findAllById(List.of(accessToken.getAccountId())).stream()
						.findFirst()
						.map(Account::getUsername)
						.map("user '%s'"::formatted)
						.orElse("missing user");
				LOG.info(String.format("Removing expired OAuth-1.0 access token of %s with account '%s'", account, accessToken.getAccountId()));
			}
			this.removeToken(accessToken.getToken());
			throw new OAuthProblemException("token_expired");
		}

		// The token is cached by now, so this lookup is answered from the map.
		accessor.tokenSecret = getTokenSecret(message.getToken());
	}

	/**
	 * A creation date in the future counts as expired. With PT8H, a token created at 09:00 is
	 * still valid at exactly 17:00, because compareTo must be greater than zero, and expires just
	 * after.
	 */
	private boolean isExpired(PerseusAccessToken accessToken) {
		var offset = Duration.between(accessToken.getCreationDate(), this.clock.instant());
		return offset.isNegative() || offset.compareTo(this.oauth1TokenValidity) > 0;
	}

	/**
	 * Checks the cache first, which holds both kinds of token, then the repository, which yields
	 * only access tokens and caches them.
	 */
	@Override
	public String getTokenSecret(final String token) throws OAuthException {
		final String secret = Optional.ofNullable(this.consumerTokenCache.get(token))
				.map(AbstractPerseusToken::getSecret)
				.orElseGet(() -> Optional.ofNullable(this.loadAndCacheAccessToken(token))
						.map(AbstractPerseusToken::getSecret)
						.orElse(null));
		if (secret == null) {
			throw new OAuthProblemException("token_rejected");
		}
		return secret;
	}

	/**
	 * Only request tokens are removed; access tokens are kept with a warning, and unknown tokens
	 * are ignored. The lock keeps the type check and the removal atomic.
	 */
	public void rejectRequestToken(final String token) {
		synchronized (consumerTokenCache) {
			if (consumerTokenCache.containsKey(token)) {
				final AbstractPerseusToken tok = consumerTokenCache.get(token);
				if (tok instanceof PerseusRequestToken) {
					consumerTokenCache.remove(token);
				} else {
					LOG.warn(String.format("Attempt to reject a token '%s' that's not a request token.", token));
				}
			}
		}
	}

	/**
	 * putIfAbsent claims the key only if it is free. The post-increment test allows the first
	 * attempt plus up to ten retries, eleven in all, before giving up.
	 */
	private PerseusAccessToken createAccessToken(final OAuthAccessor accessor, final UUID accountId) throws OAuthException {
		// generate the token and secret
		PerseusAccessToken pat = null;
		// make sure that the token is unique
		AbstractPerseusToken prev = null;
		int cnt = 0;
		do {
			final String accessToken = generateToken();
			final String tokenSecret = generateToken();
			// The creation date read here is what isExpired uses while the token stays cached.
			pat = new PerseusAccessToken(accessToken, tokenSecret, accessor.consumer.consumerKey, accountId, this.clock.instant());
			prev = consumerTokenCache.putIfAbsent(accessToken, pat);
		} while (prev != null && (cnt++) < 10);

		if (prev != null) {
			throw new OAuthException("Unable to generate an OAuth token, please retry later.");
		}

		// add the info to the accessor
		accessor.requestToken = null;
		accessor.accessToken = pat.getToken();
		accessor.tokenSecret = pat.getSecret();

		return pat;
	}

	private void storeAccessToken(final UUID accountId, final PerseusAccessToken pat) {
		// persist the token
		final IOAuthConsumerToken consumerToken = oauthEntityFactory.createConsumerToken();
		consumerToken.setToken(pat.getToken());
		consumerToken.setSecret(pat.getSecret());
		// This reads the clock a second time, so the persisted date can be slightly later than the
		// cached one. Tokens reloaded from the repository expire relative to this value.
		consumerToken.setCreationDate(clock.instant());
		consumerToken.setAccountId(accountId);
		consumerToken.setConsumerKey(pat.getConsumerKey());
		consumerTokenRepository.save(consumerToken);
	}

	/**
	 * Generate a random String for use as a token or secret
	 * Uses {@link UUID} to generate a random string
	 *
	 * @return a random string for use as a token or secret
	 */
	protected String generateToken() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Rejects both unknown tokens and access tokens with token_rejected.
	 */
	public PerseusRequestToken getRequestToken(final String token) throws OAuthProblemException {
		final AbstractPerseusToken result = consumerTokenCache.get(token);

		if (!(result instanceof PerseusRequestToken)) {
			throw new OAuthProblemException("token_rejected");
		}

		return (PerseusRequestToken) result;
	}

	protected PerseusAccessToken getAccessToken(final String token) throws OAuthProblemException {
		AbstractPerseusToken result = this.consumerTokenCache.get(token);

		// A request token presented as an access token is reported as token_used rather than
		// rejected.
		if (result instanceof PerseusRequestToken) {
			throw new OAuthProblemException("token_used");
		} else if (result == null) {
			result = this.loadAndCacheAccessToken(token);
		}

		if (result == null) {
			throw new OAuthProblemException("token_rejected");
		}

		return (PerseusAccessToken) result;
	}

	/**
	 * Deletes the persisted row first, then the cached entry.
	 */
	private void removeToken(final String token) {
		this.consumerTokenRepository.deleteById(token);
		this.consumerTokenCache.remove(token);
	}

	/**
	 * Returns null when the repository has no such token, which callers turn into token_rejected.
	 */
	private PerseusAccessToken loadAndCacheAccessToken(final String token) {
		return this.consumerTokenRepository.findById(token)
				.map(this::convert)
				.map(result -> {
					this.consumerTokenCache.put(token, result);
					return result;
				})
				.orElse(null);
	}

	private PerseusAccessToken convert(IOAuthConsumerToken consumerToken) {
		return new PerseusAccessToken(consumerToken.getToken(), consumerToken.getSecret(), consumerToken.getConsumerKey(), consumerToken.getAccountId(), consumerToken.getCreationDate());
	}
}
