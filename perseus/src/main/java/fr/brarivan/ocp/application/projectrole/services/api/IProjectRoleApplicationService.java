/*
 * Contract for listing all project roles as client-facing DTOs.
 */
package fr.brarivan.ocp.application.projectrole.services.api;

import fr.brarivan.ocp.application.projectrole.dto.ProjectRoleDTO;

import java.util.List;

public interface IProjectRoleApplicationService {

	List<ProjectRoleDTO> findAll();
}
