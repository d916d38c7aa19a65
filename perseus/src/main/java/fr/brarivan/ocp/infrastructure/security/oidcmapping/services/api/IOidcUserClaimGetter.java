/*
 * Declares a lookup of a claim's value by name that may return empty.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api;

import java.util.Optional;

public interface IOidcUserClaimGetter {
	Optional<String> resolveClaimValue(String claimNameToResolve);
}
