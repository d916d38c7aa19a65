package fr.brarivan.ocp.license.userkey.common;

/**
 * The versioned user key that wraps a {@link UserKeyInput}.
 */
public class UserKeyEnvelope extends VersionedUserKey {

	public UserKeyEnvelope(UserKeyInput input) {
		super(input);
	}
}
