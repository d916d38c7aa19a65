/*
 * Immutable principal for an OAuth-authenticated request, holding a non-null account id and name.
 * The name answers getName, getUsername and toString alike, and getDelegate returns the object
 * itself.
 */
package fr.brarivan.perseus.server.oauth.infra;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;
import fr.brarivan.perseus.server.oauth.api.IOAuth1User;

import java.util.Objects;
import java.util.UUID;

public class PerseusOAuth1User implements IOAuth1User, IOCPUser {

	private final UUID accountId;

	private final String name;

	public PerseusOAuth1User(UUID accountId, String name) {
		this.accountId = Objects.requireNonNull(accountId);
		this.name = Objects.requireNonNull(name);
	}

	@Override
	public UUID getAccountId() {
		return accountId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUsername() {
		return name;
	}
	
	@Override
	public Object getDelegate() {
		return this;
	}

	@Override
	public String toString() {
		return name;
	}

}
