/*
 * Gathers the owners a new project may be assigned to for the current account: first that
 * account's own user DTO, then one DTO for each organization returned by
 * findAllWhereOwnerIdIsAdmin for the same account id. The call requires generic project create
 * permission and runs in a read-only transaction.
 */
package fr.brarivan.ocp.application.projects.services;

import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationMapper;
import fr.brarivan.ocp.application.projects.services.api.IProjectOwnerApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectOwnerApplicationService implements IProjectOwnerApplicationService {

    private final IAccountSearchService accountSearchService;

    private final IAccountMapper accountMapper;

    private final IOrganizationSearchService organizationSearchService;

    private final IOrganizationMapper organizationMapper;

    public ProjectOwnerApplicationService(IAccountSearchService accountSearchService, IAccountMapper accountMapper, IOrganizationSearchService organizationSearchService, IOrganizationMapper organizationMapper) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.accountMapper = Objects.requireNonNull(accountMapper);
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.organizationMapper = Objects.requireNonNull(organizationMapper);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(null, 'Project', 'create')")
    public List<Object> findProjectOwners() {
        // Typed as ArrayList<Object> because it holds two unrelated DTO types; the user entry
        // always precedes the organization entries.
        var projectOwners = new ArrayList<Object>();
        // If no stored account matches the current account id, the user entry is skipped and only
        // organizations are returned, possibly none.
        this.accountSearchService.findById(AccountIdProvider.getCurrentAccount().getId())
                .map(this.accountMapper::toUserDTO)
                .ifPresent(projectOwners::add);
        // One entry per organization, in the order the search returns them.
        this.organizationSearchService.findAllWhereOwnerIdIsAdmin(AccountIdProvider.getCurrentAccount().getId()).stream()
                .map(this.organizationMapper::toDTO)
                .forEach(projectOwners::add);
        return projectOwners;
    }

}
