package fr.brarivan.ocp.license.validator;

import fr.brarivan.ocp.license.validator.api.OoOoO;

/**
 * The license authorization manager that the validator's security configuration declares.
 */
public class IlIlIlIlIl extends LicenseAuthorizationManager {

	public IlIlIlIlIl(OoOoO licenseValidator) {
		super(licenseValidator);
	}
}
