/*
 * Creates a team from just a name, recording the triggering cause, and returns the new Team in an
 * IResult.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The {@link Team} creation service.
 * 
 *
 */
public interface ITeamCreationService {

    IResult<Team> createTeam(ICause cause, String name);

}
