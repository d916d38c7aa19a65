package fr.brarivan.ocp.license.validator.api;

/**
 * Minimal application-side abstraction around a license check.
 *
 */
public interface LicenseCheck {
	/**
	 * Implementations decide validity; the interface fixes no caching or error behavior.
	 */
	boolean isValid();
}
