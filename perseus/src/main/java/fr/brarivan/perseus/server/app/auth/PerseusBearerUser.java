/*
 * Principal that pairs a local account id and username with the principal returned by the identity
 * provider. The name and username come from the local account, while the authorities are taken
 * from the wrapped provider principal. Attributes are always empty.
 */
package fr.brarivan.perseus.server.app.auth;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;

public class PerseusBearerUser implements IOCPUser, OAuth2AuthenticatedPrincipal {

	private final UUID accountId;

	private final String username;

	private final OAuth2AuthenticatedPrincipal delegate;

	/**
	 * None of the three arguments may be null; a null throws NullPointerException.
	 */
	public PerseusBearerUser(final UUID accountId, final String username, final OAuth2AuthenticatedPrincipal delegate) {
		this.accountId = Objects.requireNonNull(accountId);
		this.username = Objects.requireNonNull(username);
		this.delegate = Objects.requireNonNull(delegate);
	}

	@Override
	public UUID getAccountId() {
		return this.accountId;
	}

	@Override
	public String getUsername() {
		return this.username;
	}

	@Override
	public Object getDelegate() {
		// Returns this object, not the wrapped provider principal held in delegate.
		return this;
	}

	@Override
	public String toString() {
		return username;
	}

	@Override
	public String getName() {
		// Gives the local username rather than the name held by the provider principal.
		return username;
	}

	@Override
	public Map<String, Object> getAttributes() {
		return Map.of();
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return this.delegate.getAuthorities();
	}

}
