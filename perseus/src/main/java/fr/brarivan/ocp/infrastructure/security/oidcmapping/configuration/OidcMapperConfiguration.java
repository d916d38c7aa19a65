/*
 * Holds a claim key and an optional default value for one OIDC mapping. A null claim key marks the
 * mapping as switched off, which isConfigured reports, while a null default becomes an empty
 * Optional.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.configuration;

import java.util.Optional;

public class OidcMapperConfiguration {

    private final String claimKey;
    private final Optional<String> defaultValue;

    public OidcMapperConfiguration(String claimKeyString, String defaultValue) {
        this.claimKey = claimKeyString;
        this.defaultValue = Optional.ofNullable(defaultValue);
    }

    public boolean isConfigured() {
        return this.claimKey != null;
    }

    public String getClaimKey() {
        return this.claimKey;
    }

    public Optional<String> getDefaultValue() {
        return this.defaultValue;
    }

}
