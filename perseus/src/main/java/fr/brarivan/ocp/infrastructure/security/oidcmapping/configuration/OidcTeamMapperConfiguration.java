/*
 * Spring configuration bean for team mapping that adds a create-if-absent flag, an optional
 * single-character array delimiter and an optional regular-expression filter to the claim key and
 * default value. All of them are read from ocp.oidc.team properties, and the extra settings are
 * parsed only when a claim key is set.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.configuration;

import java.util.Optional;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OidcTeamMapperConfiguration extends OidcMapperConfiguration {

    private final boolean createIfAbsent;
    private final Optional<Character> arrayDelimiter;
    private final Optional<Pattern> teamFilterPattern;

    public OidcTeamMapperConfiguration(
            @Value("${ocp.oidc.team.claimKey:#{null}}") String teamClaimKey,
            @Value("${ocp.oidc.team.createIfAbsent:false}") boolean teamCreateIfAbsent,
            @Value("${ocp.oidc.team.arrayDelimiter:#{null}}") String teamClaimArrayDelimiter,
            @Value("${ocp.oidc.team.defaultValue:#{null}}") String teamDefaultValue,
            @Value("${ocp.oidc.team.filter:#{null}}") String teamFilterValue
            ) {
        super(teamClaimKey, teamDefaultValue);

        // With no claim key, the extra settings are ignored: createIfAbsent is forced to false and
        // both Optional fields hold null instead of an empty Optional. Their getters are therefore
        // only meaningful once isConfigured is true.
        if (teamClaimKey != null) {
            this.createIfAbsent = teamCreateIfAbsent;
            if (teamClaimArrayDelimiter != null) {
                // Only the first character is kept, so a value of ";," yields ';'.
                this.arrayDelimiter = Optional.of(teamClaimArrayDelimiter.charAt(0));
            } else {
                this.arrayDelimiter = Optional.empty();
            }
            if (teamFilterValue != null) {
                // The pattern is compiled once, at bean creation. A malformed expression throws
                // PatternSyntaxException, so creating the bean, and with it context startup,
                // fails.
                this.teamFilterPattern = Optional.of(Pattern.compile(teamFilterValue));
            } else {
                this.teamFilterPattern = Optional.empty();
            }
        } else {
            this.createIfAbsent = false;
            this.arrayDelimiter = null;
            this.teamFilterPattern = null;
        }
    }

    public Optional<Character> getArrayDelimiter() {
        return this.arrayDelimiter;
    }

    public boolean isCreateIfAbsent() {
        return this.createIfAbsent;
    }

    public Optional<Pattern> getTeamFilterPattern() {
        return this.teamFilterPattern;
    }

}
