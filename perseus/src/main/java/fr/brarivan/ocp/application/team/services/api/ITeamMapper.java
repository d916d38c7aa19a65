/*
 * Turns a domain Team into the TeamDTO that the application layer exposes.
 */
package fr.brarivan.ocp.application.team.services.api;

import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;

public interface ITeamMapper {

    TeamDTO toDTO(Team team);

}
