/*
 * Reads one claim from an authenticated OIDC user by trying three sources in turn and keeping the
 * first non-null value: the user's claims read as a string, then the raw ID token claims, then the
 * user's attributes.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping;

import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api.IOidcUserClaimGetter;

import java.util.Objects;
import java.util.Optional;

import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;

public class OidcUserClaimGetter implements IOidcUserClaimGetter {

    private final DefaultOidcUser oidcUser;

    public OidcUserClaimGetter(DefaultOidcUser oidcUser) {
        this.oidcUser = Objects.requireNonNull(oidcUser);
    }

    @Override
    public Optional<String> resolveClaimValue(final String claimKey) {
        // An empty Optional after all three lookups means that no source holds the key.
        Optional<String> result = null;
        result = Optional.ofNullable(this.oidcUser.getClaimAsString(claimKey));
        if (result.isEmpty()) {
            result = Optional.ofNullable(this.oidcUser.getIdToken().getClaim(claimKey));
        }
        if (result.isEmpty()) {
            result = Optional.ofNullable(this.oidcUser.getAttribute(claimKey));
        }
        return result;
    }

}
