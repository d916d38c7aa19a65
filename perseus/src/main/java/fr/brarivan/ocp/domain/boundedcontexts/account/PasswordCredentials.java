/*
 * Holds one stored password entry for an Account, kept in the password_credentials table as part
 * of the account's passwordCredentials set. The Builder needs only a password, and build assigns a
 * random id, marks the entry active and stamps equal times. No setters exist, so a new password
 * means building a new entry and passing the whole set to Account.updatePasswordCredentials.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.springframework.data.relational.core.mapping.Table;

/**
 * Represents the password credentials of an {@link Account}. Their password cannot be changed, a new
 * PasswordCredentials should be created instead.
 *
 */

@Table(name = "password_credentials")
public class PasswordCredentials {

	private UUID id;

	private String password;

	private boolean active;

	private Instant createdOn;

	private Instant lastModifiedOn;

	public UUID getId() {
		return this.id;
	}

	public String getPassword() {
		return this.password;
	}

	public boolean isActive() {
		return this.active;
	}

	public Instant getCreatedOn() {
		return this.createdOn;
	}

	public Instant getLastModifiedOn() {
		return this.lastModifiedOn;
	}

	public static Builder newPasswordCredentials() {
		return new Builder();
	}

	public static final class Builder {

		private String password;

		public Builder password(String password) {
			this.password = Objects.requireNonNull(password);
			return this;
		}

		/**
		 * Throws NullPointerException when password was never set. Each call yields a separate
		 * entry with its own random id.
		 */
		public PasswordCredentials build() {
			// @formatter:off
			PasswordCredentials passwordCredentials = new PasswordCredentials();
			passwordCredentials.id = UUID.randomUUID();
			passwordCredentials.password = Objects.requireNonNull(password);
			// New credentials always start active, and nothing in this type changes the flag
			// afterwards.
			passwordCredentials.active = true;
			Instant now = Instant.now();
			passwordCredentials.createdOn = now;
			passwordCredentials.lastModifiedOn = now;
			return passwordCredentials;
			// @formatter:on
		}
	}
}
