/*
 * Lists the projects owned by a user given by username. The account is resolved by username, one
 * window of project ownership records is fetched for its id at the given keyset position and
 * limit, each record's project reference is unwrapped to a project id, and those projects are
 * loaded in one call and mapped to DTOs. An unknown username yields an empty window rather than an
 * error.
 */
package fr.brarivan.ocp.application.projects.services;

import fr.brarivan.ocp.application.projects.services.api.IUserProjectApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipSearchService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.application.project.services.api.IProjectMapper;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserProjectApplicationService implements IUserProjectApplicationService {

    private final IAccountSearchService accountSearchService;

    private final IProjectSearchService projectSearchService;

    private final IProjectOwnershipSearchService projectOwnershipSearchService;

    private final IProjectMapper projectMapper;

    public UserProjectApplicationService(IAccountSearchService accountSearchService,
            IProjectSearchService projectSearchService, IProjectOwnershipSearchService projectOwnershipSearchService,
            IProjectMapper projectMapper) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.projectSearchService = Objects.requireNonNull(projectSearchService);
        this.projectOwnershipSearchService = Objects.requireNonNull(projectOwnershipSearchService);
        this.projectMapper = Objects.requireNonNull(projectMapper);
    }

    @Override
    @Transactional(readOnly = true)
    public Window<ProjectDTO> findOwnedProjects(String username, KeysetScrollPosition position,
            int limit, Map<String, Object> filter) {
        var optionalAccount = this.accountSearchService.findByUsername(username);
        if (optionalAccount.isPresent()) {
            var account = optionalAccount.get();
            // The keyset position and limit apply to ownership records, so limit bounds how many
            // project ids the page holds, and the page flags come from this query.
            var window = this.projectOwnershipSearchService.findAllByOwnerId(account.getId(), position, limit);
            // Each ownership holds an AggregateReference to its project and getId unwraps the
            // project id; e.g. three ownership records on the page give three project ids.
            var projectIds = window.getContent().stream().map(ProjectOwnership::getProject).map(AggregateReference::getId).toList();
            var projects = this.projectSearchService.findAllByIds(projectIds).stream()
                    .map(this.projectMapper::toDTO)
                    .toList();
            // The position function returns the incoming position for every index; hasNext and
            // hasPrevious are copied from the ownership window.
            return new Window<>(projects, idx -> position, window.hasNext(), window.hasPrevious());
        } else {
            // Unknown username: empty content, and both hasNext and hasPrevious are false.
            return new Window<>(List.of(), idx -> position, false, false);
        }
    }
}
