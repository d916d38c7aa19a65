package fr.brarivan.ocp.license.userkey.common;

/**
 * The user key's data: the host id and the license key.
 */
public class UserKeyInput extends UserKeyData {

	public UserKeyInput(String hostId, String licenseKey) {
		super(hostId, licenseKey);
	}
}
