/*
 * Declares a check for whether team mapping is configured, and an operation that takes a claim
 * resolver, an organisation and a user id and returns a result holding a list of teams.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.OidcMapperClaimResolver;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.IResult;

public interface IOidcTeamMapperService {
	boolean mapperConfigured();

	IResult<List<Team>> findAndCreateMatchingOidcTeam(OidcMapperClaimResolver claimResolver, Organization organisation, UUID userId);
}
