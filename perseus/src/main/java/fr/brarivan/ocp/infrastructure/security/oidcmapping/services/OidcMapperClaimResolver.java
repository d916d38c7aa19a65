/*
 * Turns raw OIDC claim values into lists of trimmed strings, using the wrapped claim getter for
 * the lookup. When an array delimiter is given, the claim is stripped of square brackets and split
 * into items; without one, it stays a single item. The one-argument overload returns only the
 * first item.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.services;

import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api.IOidcUserClaimGetter;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OidcMapperClaimResolver {

    private final IOidcUserClaimGetter oidcUserClaimGetter;

    private final Logger logger = LoggerFactory.getLogger(OidcMapperClaimResolver.class);

    public OidcMapperClaimResolver(IOidcUserClaimGetter oidcUserClaimGetter) {
        this.oidcUserClaimGetter = Objects.requireNonNull(oidcUserClaimGetter);
    }

    /**
     * No delimiter is passed, so the list holds zero or one element, and the whole claim string,
     * trimmed, is returned.
     */
    public Optional<String> resolveClaim(String claimKey) {
        String value = null;
        List<String> values = this.resolveClaim(claimKey, Optional.empty());
        if (!values.isEmpty()) {
            value = values.get(0);
        }
        return Optional.ofNullable(value);
    }

    public List<String> resolveClaim(String claimKey, Optional<Character> arrayDelimiter) {
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("Resolved claim key : {}", claimKey);
        }
        Optional<String> claimValue = this.oidcUserClaimGetter.resolveClaimValue(claimKey);
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("Resolved claim content : {}", claimValue);
        }
        List<String> values = this.convertClaimValue(claimValue, arrayDelimiter);
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("Resolved claim content converted with array delimiter {} : {}", arrayDelimiter, values);
        }
        return values;
    }

    private List<String> convertClaimValue(Optional<String> claimValue, Optional<Character> arrayDelimiter) {
        List<String> claimValues = List.of();
        if (claimValue.isPresent()) {
            if (arrayDelimiter.isPresent()) {
                // Every bracket is removed, including any inside an item. For example, "[ teamA,
                // teamB ]" with delimiter ',' becomes " teamA, teamB ", then [" teamA", " teamB
                // "], and after trimming ["teamA", "teamB"].
                String claimValueWithoutBracket = claimValue.get().replace("[", "").replace("]", "");
                claimValues = Arrays.asList(claimValueWithoutBracket.split(
                        Pattern.quote(Character.toString(arrayDelimiter.get().charValue()))));
            } else {
                claimValues = List.of(claimValue.get());
            }
        }
        // Trimming runs on both branches, and stream().toList() yields an unmodifiable list.
        claimValues = claimValues.stream().map(t -> t.trim()).toList();
        return claimValues;
    }

}
