package fr.brarivan.ocp.application.projectownership.services;

import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationMapper;
import fr.brarivan.ocp.application.projectownership.services.api.IProjectOwnershipApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationProjectOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Presents the owners of a project for the GraphQL owners field.
 */
@Service
public class ProjectOwnershipApplicationService implements IProjectOwnershipApplicationService {

    private final IProjectOwnershipSearchService projectOwnershipSearchService;
    private final IOrganizationProjectOwnershipSearchService organizationProjectOwnershipSearchService;
    private final IAccountSearchService accountSearchService;

    private final IOrganizationSearchService organizationSearchService;

    private final IAccountMapper accountMapper;

    private final IOrganizationMapper organizationMapper;

    public ProjectOwnershipApplicationService(IProjectOwnershipSearchService projectOwnershipSearchService, IOrganizationProjectOwnershipSearchService organizationProjectOwnershipSearchService,
                                              IAccountSearchService accountSearchService, IOrganizationSearchService organizationSearchService,
                                              IAccountMapper accountMapper,
                                              IOrganizationMapper organizationMapper) {
        this.projectOwnershipSearchService = Objects.requireNonNull(projectOwnershipSearchService);
        this.organizationProjectOwnershipSearchService = Objects.requireNonNull(organizationProjectOwnershipSearchService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.accountMapper = Objects.requireNonNull(accountMapper);
        this.organizationMapper = Objects.requireNonNull(organizationMapper);
    }

    /**
     * Account owners take precedence: organization ownerships are read only when the project has
     * no account ownerships, so both kinds are never returned together.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Object> findOwnersByProjectId(String projectId) {
        List<Object> ownerDTOs = List.of();

        List<UUID> accountIds = this.projectOwnershipSearchService.findAllByProjectId(projectId)
                .stream()
                .map(ProjectOwnership::getOwner)
                .map(AggregateReference::getId)
                .toList();

        if (!accountIds.isEmpty()) {
            // Owner ids whose account is no longer found are left out, so the result can be
            // shorter than the list of ownerships.
            ownerDTOs = this.accountSearchService.findAllById(accountIds)
                    .stream()
                    .map(this.accountMapper::toUserDTO)
                    .map(Object.class::cast)
                    .toList();
        } else {

            // When there are neither account nor organization ownerships, the result is an empty
            // list.
            List<UUID> organizationIds = this.organizationProjectOwnershipSearchService.findAllByProjectId(projectId)
                    .stream()
                    .map(OrganizationProjectOwnership::getOwner)
                    .map(AggregateReference::getId)
                    .toList();

            ownerDTOs = this.organizationSearchService.findAllById(organizationIds)
                    .stream()
                    .map(this.organizationMapper::toDTO)
                    .map(Object.class::cast)
                    .toList();
        }

        return ownerDTOs;
    }
}
