/*
 * Contract for a keyset-paginated listing of the teams owned by the organization of the given
 * name, narrowed by a filter map.
 */
package fr.brarivan.ocp.application.team.services.api;

import fr.brarivan.ocp.application.team.dto.TeamDTO;

import java.util.Map;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;

/**
 * Application service of teams.
 */
public interface IOrganizationTeamApplicationService {

    Window<TeamDTO> findOwnedTeams(String organizationName, KeysetScrollPosition position, int limit, Map<String, Object> filter);

}
