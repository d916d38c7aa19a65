/*
 * Defines one contract that answers whether a license key string is valid.
 */
package fr.brarivan.ocp.license.validator.api;

public interface LicenseKeyValidator {

	/**
	 * Null or empty keys get no handling here; each implementation decides.
	 */
	boolean isLicenseKeyValid(String licenseKey);
}
