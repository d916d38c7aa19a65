/*
 * Contract for turning a domain ProjectRole into the DTO sent to clients.
 */
package fr.brarivan.ocp.application.projectrole.services.api;

import fr.brarivan.ocp.application.projectrole.dto.ProjectRoleDTO;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;

public interface IProjectRoleMapper {

	ProjectRoleDTO toDTO(ProjectRole projectRole);
}
