package fr.brarivan.ocp.license.userkey.common;

import java.util.Objects;

/**
 * A user key "wrapper" that embeds the actual {@link UserKeyData} payload along with the User Key
 * version.
 * 
 */
public class VersionedUserKey {
	/**
	 * No constructor or setter changes this, so every instance built by this class reports 1.0.
	 */
	private String version = "1.0"; //$NON-NLS-1$
	private UserKeyData payload;

	/**
	 * Empty constructor.
	 */
	public VersionedUserKey() {
	}

	/**
	 * A new versioned user key for the given payload.
	 * 
	 * @param payload
	 *            the embedded payload.
	 */
	public VersionedUserKey(UserKeyData payload) {
		this.payload = Objects.requireNonNull(payload);
	}

	/**
	 * Returns the version of the user key.
	 * 
	 * @return the version of the user key.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Returns the payload that is actually a {@link UserKeyData}.
	 * 
	 * @return the payload that is actually a {@link UserKeyData}.
	 */
	public UserKeyData getPayload() {
		// Null when built with the empty constructor; the other constructor never leaves it null.
		return payload;
	}
}
