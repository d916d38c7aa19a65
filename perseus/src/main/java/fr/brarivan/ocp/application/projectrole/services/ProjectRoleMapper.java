/*
 * Converts a domain project role into the client-facing DTO by copying its id and name.
 */
package fr.brarivan.ocp.application.projectrole.services;

import fr.brarivan.ocp.application.projectrole.dto.ProjectRoleDTO;
import fr.brarivan.ocp.application.projectrole.services.api.IProjectRoleMapper;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;

import org.springframework.stereotype.Service;

@Service
public class ProjectRoleMapper implements IProjectRoleMapper {

	@Override
	public ProjectRoleDTO toDTO(ProjectRole projectRole) {
		// A null projectRole throws NullPointerException here.
		return new ProjectRoleDTO(projectRole.getId(), projectRole.getName());
	}
}
