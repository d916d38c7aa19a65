/*
 * Lists project roles for the API layer. It fetches domain roles from the search service and
 * converts each one through the mapper into a DTO, so callers never see domain objects.
 */
package fr.brarivan.ocp.application.projectrole.services;

import fr.brarivan.ocp.application.projectrole.dto.ProjectRoleDTO;
import fr.brarivan.ocp.application.projectrole.services.api.IProjectRoleApplicationService;
import fr.brarivan.ocp.application.projectrole.services.api.IProjectRoleMapper;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleSearchService;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class ProjectRoleApplicationService implements IProjectRoleApplicationService {

	private final IProjectRoleSearchService projectRoleSearchService;

	private final IProjectRoleMapper projectRoleMapper;

	public ProjectRoleApplicationService(IProjectRoleSearchService projectRoleSearchService, IProjectRoleMapper projectRoleMapper) {
		// Both collaborators are required, and a missing one fails here rather than at the first
		// query.
		this.projectRoleSearchService = Objects.requireNonNull(projectRoleSearchService);
		this.projectRoleMapper = Objects.requireNonNull(projectRoleMapper);
	}

	@Override
	public List<ProjectRoleDTO> findAll() {
		// Stream.toList gives an unmodifiable list, and an empty search result becomes an empty
		// list.
		return this.projectRoleSearchService.findAll().stream().map(this.projectRoleMapper::toDTO).toList();
	}
}
