/*
 * Declares one operation that takes a user's earlier teams, an organization and a user id, and
 * returns a list of teams wrapped in a result.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.IResult;

public interface IOidcTeamCleanerService {
	IResult<List<Team>> removeUnallowedTeams(List<Team> oldTeams, Organization organization, UUID userId);
}
