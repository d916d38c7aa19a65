package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.license.dto.RoleTokenUsageDTO;

import java.util.List;

/**
 * Searches the usage of the tokens of each role.
 */
public interface IRoleTokenSearchApplicationService {

    List<RoleTokenUsageDTO> getRoleTokenUsages();

}
