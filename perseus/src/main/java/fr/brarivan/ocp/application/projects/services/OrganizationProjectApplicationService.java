/*
 * Lists the projects owned by an organization named in the request, paging over ownership records
 * rather than over projects. The organization is resolved by name, one window of owned project ids
 * is fetched for its id at the given keyset position and limit, and those projects are loaded in
 * one call and mapped to DTOs. An unknown name yields an empty window, not an error.
 */
package fr.brarivan.ocp.application.projects.services;

import fr.brarivan.ocp.application.projects.services.api.IOrganizationProjectApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationProjectOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.application.project.services.api.IProjectMapper;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrganizationProjectApplicationService implements IOrganizationProjectApplicationService {

    private final IOrganizationSearchService organizationSearchService;

    private final IOrganizationProjectOwnershipSearchService organizationProjectOwnershipSearchService;

    private final IProjectSearchService projectSearchService;

    private final IProjectMapper projectMapper;

    public OrganizationProjectApplicationService(IOrganizationSearchService organizationSearchService, IOrganizationProjectOwnershipSearchService organizationProjectOwnershipSearchService, IProjectSearchService projectSearchService, IProjectMapper projectMapper) {
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.organizationProjectOwnershipSearchService = Objects.requireNonNull(organizationProjectOwnershipSearchService);
        this.projectSearchService = Objects.requireNonNull(projectSearchService);
        this.projectMapper = Objects.requireNonNull(projectMapper);
    }

    @Override
    @Transactional(readOnly = true)
    public Window<ProjectDTO> findOwnedProjects(String organizationName, KeysetScrollPosition position, int limit, Map<String, Object> filter) {
        var optionalOrganization = this.organizationSearchService.findByName(organizationName);
        if (optionalOrganization.isPresent()) {
            var organization = optionalOrganization.get();
            // The keyset position and limit apply here, so limit bounds the number of project ids
            // on the page and the page flags describe this ownership query.
            var window = this.organizationProjectOwnershipSearchService.findAllByOrganizationId(organization.getId(), position, limit);
            var projectIds = window.getContent();
            // All project ids of the page are loaded in a single lookup rather than one call per
            // id.
            var projects = this.projectSearchService.findAllByIds(projectIds).stream()
                    .map(this.projectMapper::toDTO)
                    .toList();
            // The position function returns the incoming position for every index; hasNext and
            // hasPrevious are copied from the ownership window.
            return new Window<>(projects, idx -> position, window.hasNext(), window.hasPrevious());
        } else {
            // Unknown organization name: empty content, and both hasNext and hasPrevious are
            // false.
            return new Window<>(List.of(), idx -> position, false, false);
        }
    }
}
