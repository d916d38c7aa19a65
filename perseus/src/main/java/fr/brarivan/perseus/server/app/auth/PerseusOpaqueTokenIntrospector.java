/*
 * Checks an opaque access token through the identity provider's introspection endpoint, using the
 * Spring parent class, then maps the introspected name to a local account. When an account is
 * found, the result is a PerseusBearerUser that wraps the provider principal. Otherwise the
 * provider principal is returned unchanged. Each stage is timed with the injected clock and logged
 * at debug level.
 */
package fr.brarivan.perseus.server.app.auth;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.SpringOpaqueTokenIntrospector;

public class PerseusOpaqueTokenIntrospector extends SpringOpaqueTokenIntrospector {

	private static final Logger LOG = LoggerFactory.getLogger(PerseusOpaqueTokenIntrospector.class);

	/**
	 * Every account lookup here uses this fixed registration id; the JWT converter reads its
	 * registration id from configuration instead.
	 */
	private static final String DEFAULT_REGISTRATION_CLIENT_KEY = "keycloak";

	private final IAccountSearchService accountSearchService;

	/**
	 * Used only to measure durations for the debug logs.
	 */
	private final Clock clock;

	public PerseusOpaqueTokenIntrospector(String introspectionUri, String clientId, String clientSecret,
			IAccountSearchService accountSearchService, Clock clock) {
		super(introspectionUri, clientId, clientSecret);
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.clock = Objects.requireNonNull(clock);
	}

	@Override
	public OAuth2AuthenticatedPrincipal introspect(String token) {
		var start = Instant.now(clock);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking opaque access token.");
		}
		final OAuth2AuthenticatedPrincipal delegate;
		try {
			// A failed introspection is logged with its duration and then rethrown unchanged.
			delegate = super.introspect(token);
		} catch (RuntimeException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format(
						"Checking opaque access token - Access Token rejected in %s, causing %s with message: %s.",
						Duration.between(start, Instant.now(clock)), e.getClass().getSimpleName(), e.getMessage()));
			}
			throw e;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Checking opaque access token - Introspect via the ID Provider's introspection endpoint done in %s.",
					Duration.between(start, Instant.now(clock))));
			// The start time is reset so the next debug log measures only the account lookup.
			start = Instant.now(clock);
		}
		// Matches on the name of the introspected principal.
		final OAuth2AuthenticatedPrincipal principal = accountSearchService
				.findByOauth2Id(DEFAULT_REGISTRATION_CLIENT_KEY, delegate.getName())
				.map(account -> (OAuth2AuthenticatedPrincipal) new PerseusBearerUser(account.getId(), account.getUsername(), delegate))
				.orElseGet(() -> {
					LOG.warn(String.format(
							"Account with oauth2 ID '%s' not found with registrationId '%s'.\n"
							+ "Even though the user has been authenticated by the authentication server, "
							+ "authentication cannot be granted.\n"
							+ "It is possible that the user is attempting a connection from the "
							+ "contributor-client without having ever connected to the website.\n"
							+ "Users must connect at least once to the website so their account gets created "
							+ "before they can be authenticated from the contributor-client.\n",
							delegate.getName(), DEFAULT_REGISTRATION_CLIENT_KEY));
					// The raw provider principal carries no local account id.
					return delegate;
				});

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Checking opaque access token - Local account matching the opaque access token credentials done in %s.",
					Duration.between(start, Instant.now(clock))));
		}
		
		return principal;
	}

}
