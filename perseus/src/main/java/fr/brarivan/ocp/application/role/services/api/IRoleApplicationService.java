/*
 * Lists roles as DTOs, either all of them or only the current user's.
 */
package fr.brarivan.ocp.application.role.services.api;

import fr.brarivan.ocp.application.role.dto.RoleDTO;

import java.util.List;

public interface IRoleApplicationService {

    List<RoleDTO> findAll();

    List<RoleDTO> findCurrentUserRoles();
}
