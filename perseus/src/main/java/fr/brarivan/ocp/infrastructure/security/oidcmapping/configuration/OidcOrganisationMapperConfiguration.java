/*
 * Spring configuration bean that supplies the organisation mapping settings from
 * ocp.oidc.organisation.claimKey and ocp.oidc.organisation.defaultValue. The #{null} fallback
 * turns an unset property into null, so leaving out the claim key disables organisation mapping.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OidcOrganisationMapperConfiguration extends OidcMapperConfiguration {

    public OidcOrganisationMapperConfiguration(
            @Value("${ocp.oidc.organisation.claimKey:#{null}}") String organisationClaimKey,
            @Value("${ocp.oidc.organisation.defaultValue:#{null}}") String organisationDefaultValue) {
        super(organisationClaimKey, organisationDefaultValue);
    }

}
