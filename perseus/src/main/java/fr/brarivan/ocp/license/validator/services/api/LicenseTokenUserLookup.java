package fr.brarivan.ocp.license.validator.services.api;

import fr.brarivan.ocp.license.token.common.user.AjkfdeEoj;

import java.util.Optional;

/**
 * Resolve the user of a license token.
 */
public interface LicenseTokenUserLookup {
	/**
	 * Empty when the authorization value resolves to no user.
	 */
	Optional<AjkfdeEoj> findUser(String authorization);
}
