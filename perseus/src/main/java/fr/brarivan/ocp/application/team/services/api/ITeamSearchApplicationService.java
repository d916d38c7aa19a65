/*
 * Contract for reading one team by id as a DTO, possibly absent, and for listing a team's members
 * as users.
 */
package fr.brarivan.ocp.application.team.services.api;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.team.dto.TeamDTO;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Application service of teams.
 */
public interface ITeamSearchApplicationService {

    Optional<TeamDTO> findById(UUID teamId);

    List<UserDTO> findMembersById(@NotNull UUID teamId);

}
