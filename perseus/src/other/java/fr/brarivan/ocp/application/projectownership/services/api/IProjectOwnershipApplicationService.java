/*
 * Contract for ownership lookups: the users owning a project given its string id, and a page of
 * projects owned by the current account.
 */
package fr.brarivan.ocp.application.projectownership.services.api;

import fr.brarivan.ocp.application.account.dto.UserDTO;

import java.util.List;

import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public interface IProjectOwnershipApplicationService {

	List<UserDTO> findOwnersByProjectId(String projectId);

	Page<ProjectDTO> findOwnedProjects(PageRequest pageRequest);
}
