/*
 * Local identity, made of an account id and a username, for JWT-authenticated requests; both
 * fields are stored without null checks.
 */
package fr.brarivan.perseus.server.app.auth;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;

import java.util.UUID;

public class PerseusJwtUser implements IOCPUser {

	private UUID accountId;

	private String username;

	public PerseusJwtUser(UUID accountId, String username) {
		this.accountId = accountId;
		this.username = username;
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
		// Returns this object itself.
		return this;
	}

	@Override
	public String toString() {
		return username;
	}

}
