/*
 * Composite key pairing an account UUID with a settings key string, used to identify one stored
 * settings record. Equality and hash code both use the two fields, so any two instances with equal
 * account and key address the same record.
 */
package fr.brarivan.perseus.server.usersettings.api;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class UserSettingsID implements Serializable {

	private static final long serialVersionUID = 1L;
	private UUID accountId;
	private String key;

	public UserSettingsID() {
	}

	public UserSettingsID(UUID accountId, String key) {
		this.accountId = Objects.requireNonNull(accountId);
		this.key = Objects.requireNonNull(key);
	}

	public UUID getAccountId() {
		return accountId;
	}

	public String getKey() {
		return key;
	}

	@Override
	public int hashCode() {
		return Objects.hash(accountId, key);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		UserSettingsID other = (UserSettingsID) obj;
		return Objects.equals(accountId, other.accountId) && Objects.equals(key, other.key);
	}

}
