/*
 * Represents a system principal acting on behalf of an account. One immutable account id and
 * username satisfy both the JDK Principal and IOCPUser contracts.
 */
package fr.brarivan.perseus.server.common.security;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;

import java.security.Principal;
import java.util.Objects;
import java.util.UUID;

public class PerseusPollingUser implements Principal, IOCPUser {

	private final UUID accountId;
	private final String username;

	public PerseusPollingUser(UUID accountId, String username) {
		// Both fields reject null here, so getUsername and getName never return null.
		this.accountId = Objects.requireNonNull(accountId);
		this.username = Objects.requireNonNull(username);
	}

	public UUID getAccountId() {
		return accountId;
	}

	@Override
	public Object getDelegate() {
		// No delegate object backs this user, so callers always get null.
		return null;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String toString() {
		return String.format("system (on behalf of %s)", username);
	}

	@Override
	public String getName() {
		return this.username;
	}

}
