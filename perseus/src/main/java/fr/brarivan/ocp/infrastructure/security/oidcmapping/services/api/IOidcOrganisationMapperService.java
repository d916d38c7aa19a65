/*
 * Declares a check for whether organisation mapping is configured, and a lookup that resolves an
 * Organization from a claim resolver for a given user id.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.OidcMapperClaimResolver;

import java.util.UUID;

import org.eclipse.sirius.web.domain.services.IResult;

public interface IOidcOrganisationMapperService {
    boolean mapperConfigured();

    IResult<Organization> findMatchingOidcOrganisation(OidcMapperClaimResolver claimResolver, UUID userId);
}
