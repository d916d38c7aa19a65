/*
 * Converts a validated JWT into an authentication token by resolving the local account it belongs
 * to. Authorities come from the configurable converter, and the principal value from the
 * configurable claim. A client id, read from a configurable claim or else from the first audience,
 * selects a registration id through a property lookup. A matching account yields an authenticated
 * PerseusJwtAuthenticationToken holding a PerseusJwtUser; otherwise the token is left
 * unauthenticated.
 */
package fr.brarivan.perseus.server.app.auth;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;
import org.springframework.util.Assert;

public class PerseusJwtAuthenticationConverter implements Converter<Jwt, AbstractAuthenticationToken> {

	private static final Logger LOG = LoggerFactory.getLogger(PerseusJwtAuthenticationConverter.class);

	private static final String CLAIM_AUTHORIZED_PARTY = "azp";

	private static final String DEFAULT_REGISTRATION_CLIENT_KEY = "keycloak";

	/**
	 * Property that names which claim holds the client id; the claim defaults to azp.
	 */
	private static final String PROP_JWT_CLIENT_ID_CLAIM = "perseus.oauth2.jwt.client.id.claim";
	/**
	 * The client id is appended to this prefix; for example, client id web gives the key
	 * perseus.oauth2.registration.id.for.web.
	 */
	private static final String REGISTRATION_ID_PROP_PREFIX = "perseus.oauth2.registration.id.for.";

	private Converter<Jwt, Collection<GrantedAuthority>> jwtGrantedAuthoritiesConverter = new JwtGrantedAuthoritiesConverter();

	private String principalClaimName = "sub";

	private final IAccountSearchService accountSearchService;

	private final Environment environment;

	public PerseusJwtAuthenticationConverter(final IAccountSearchService accountSearchService, Environment environment) {
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.environment = Objects.requireNonNull(environment);
	}

	@Override
	public final AbstractAuthenticationToken convert(final Jwt jwt) {
	    final Collection<GrantedAuthority> authorities = this.jwtGrantedAuthoritiesConverter.convert(jwt);
		final String principalClaimValue = jwt.getClaimAsString(this.principalClaimName);

		String clientIdClaim = environment.getProperty(PROP_JWT_CLIENT_ID_CLAIM, CLAIM_AUTHORIZED_PARTY);
		String clientId = jwt.getClaimAsString(clientIdClaim);
		// The audience is used only when the configured claim is absent, and only its first entry
		// is taken.
		if (clientId == null) {
			if (jwt.getAudience() != null) {
				//currently only support single audience
				clientId = jwt.getAudience().get(0);
			}
		}

		// If no client id was found, string concatenation appends the text null to the prefix.
		String prop = REGISTRATION_ID_PROP_PREFIX + clientId;
		String registrationId = Optional.ofNullable(environment.getProperty(prop))
			.orElseGet(() -> {
				// An error is logged on every conversion while the property is missing, and
				// keycloak is then used as the registration id.
				LOG.error(String.format("The configuration of the server is missing an entry for property '%s'. The default value '%s' will be used.", prop, DEFAULT_REGISTRATION_CLIENT_KEY));
				return DEFAULT_REGISTRATION_CLIENT_KEY;
			});

		// The account lookup uses both the registration id and the principal claim value.
		final PerseusJwtAuthenticationToken token = accountSearchService.findByOauth2Id(registrationId, principalClaimValue)
			.map(account -> new PerseusJwtAuthenticationToken(jwt, new PerseusJwtUser(account.getId(), account.getUsername()), authorities))
			.orElseGet(() -> {
				LOG.warn(String.format(
					"Account with oauth2 ID '%s' not found with registrationId '%s'.\n"
					+ "Even though the user has been authenticated by the authentication server, "
					+ "authentication cannot be granted.\n"
					+ "It is possible that the user is attempting a connection from the "
					+ "contributor-client without having ever connected to the website.\n"
					+ "Users must connect at least once to the website so their account gets created "
					+ "before they can be authenticated from the contributor-client.\n", principalClaimValue, registrationId));
				// This token has no PerseusJwtUser and is not marked authenticated.
				return new PerseusJwtAuthenticationToken(jwt, authorities);
			});

		return token;
	}

	public void setJwtGrantedAuthoritiesConverter(final Converter<Jwt, Collection<GrantedAuthority>> jwtGrantedAuthoritiesConverter) {
		// A null converter is rejected with NullPointerException.
		this.jwtGrantedAuthoritiesConverter = Objects.requireNonNull(jwtGrantedAuthoritiesConverter);
	}

	public void setPrincipalClaimName(String principalClaimName) {
		// Rejects null, empty and whitespace-only names.
		Assert.hasText(principalClaimName, "principalClaimName cannot be empty");
		this.principalClaimName = principalClaimName;
	}
}
