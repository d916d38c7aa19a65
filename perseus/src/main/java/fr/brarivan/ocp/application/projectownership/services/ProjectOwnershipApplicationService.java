/*
 * Resolves ownership links into presentable owners and owned projects. For a project id, the
 * owners are found by reading ownership rows, keeping only the owner ids, loading those accounts
 * or organizations in one batch and mapping each to a DTO. Organizations are consulted only when
 * no account ownership exists. For the current account, the ids of every owned project are
 * collected first. Those projects are then loaded one page at a time and turned into project DTOs
 * with their natures.
 */
package fr.brarivan.ocp.application.projectownership.services;

import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationMapper;
import fr.brarivan.ocp.application.projectownership.services.api.IProjectOwnershipApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationProjectOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRawProjectSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.application.project.dto.NatureDTO;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Presents the owners of a project for the GraphQL owners field.
 */
@Service
public class ProjectOwnershipApplicationService implements IProjectOwnershipApplicationService {

    /**
     * Ownership lookups are used in two directions: by project id to find owners, and by owner id
     * to find the current account's projects.
     */
    private final IProjectOwnershipSearchService projectOwnershipSearchService;
    private final IOrganizationProjectOwnershipSearchService organizationProjectOwnershipSearchService;
    private final IAccountSearchService accountSearchService;

    private final IOrganizationSearchService organizationSearchService;

    private final IAccountMapper accountMapper;

    private final IOrganizationMapper organizationMapper;

    /**
     * Used only by the paged owned-projects lookup, which takes a list of ids and a page request
     * together.
     */
    private final IRawProjectSearchService rawProjectSearchService;

    /**
     * Each collaborator is checked with requireNonNull, so a missing dependency fails here with a
     * NullPointerException rather than on the first call.
     */
    public ProjectOwnershipApplicationService(IProjectOwnershipSearchService projectOwnershipSearchService, IOrganizationProjectOwnershipSearchService organizationProjectOwnershipSearchService,
                                              IAccountSearchService accountSearchService, IOrganizationSearchService organizationSearchService,
                                              IAccountMapper accountMapper,
                                              IOrganizationMapper organizationMapper, IRawProjectSearchService rawProjectSearchService) {
        this.projectOwnershipSearchService = Objects.requireNonNull(projectOwnershipSearchService);
        this.organizationProjectOwnershipSearchService = Objects.requireNonNull(organizationProjectOwnershipSearchService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.accountMapper = Objects.requireNonNull(accountMapper);
        this.organizationMapper = Objects.requireNonNull(organizationMapper);
        this.rawProjectSearchService = Objects.requireNonNull(rawProjectSearchService);
    }

    /**
     * Account owners take precedence: organization ownerships are read only when the project has
     * no account ownerships, so both kinds are never returned together.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Object> findOwnersByProjectId(String projectId) {
        // Both branches below reassign this value, so the initial empty list is never what gets
        // returned.
        List<Object> ownerDTOs = List.of();

        // Ownership rows hold references, not accounts; only the referenced UUIDs are kept, so all
        // accounts can be loaded in one findAllById call.
        List<UUID> accountIds = this.projectOwnershipSearchService.findAllByProjectId(projectId)
                .stream()
                .map(ProjectOwnership::getOwner)
                .map(AggregateReference::getId)
                .toList();

        // The test is on ownership rows, not on accounts found. A project whose owner ids all
        // point to missing accounts yields an empty list and never falls through to organizations.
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

            // The cast to Object turns a stream of organization DTOs into a stream of Object, so
            // toList yields the List<Object> return type; the account branch needs it for the same
            // reason.
            ownerDTOs = this.organizationSearchService.findAllById(organizationIds)
                    .stream()
                    .map(this.organizationMapper::toDTO)
                    .map(Object.class::cast)
                    .toList();
        }

        return ownerDTOs;
    }

    /**
     * One page of the projects owned by the current account.
     */
    @Override
    @Transactional(readOnly = true)
    public Page<ProjectDTO> findOwnedProjects(PageRequest pageable) {
        // Every owned project id is gathered without paging, so paging applies only to the project
        // lookup below, and its total reflects the projects found there.
        List<String> ownedProjectsIds = this.projectOwnershipSearchService.findAllByOwnerId(AccountIdProvider.getCurrentAccount().getId()).stream()
                .map(ProjectOwnership::getProject)
                .map(AggregateReference::getId)
                .toList();
        // With no owned projects, an empty page with a total of 0 is returned without querying
        // projects, while still echoing the requested page and size.
        if (ownedProjectsIds.isEmpty()) {
            return new PageImpl<>(List.of(), pageable, 0L);
        }
        // Page.map converts each project and keeps the page's size, number and total. Each nature
        // enum is carried into the DTO by its name.
        return this.rawProjectSearchService.findAllById(ownedProjectsIds, pageable)
                .map(project -> new ProjectDTO(project.getId(), project.getName(), project.getNatures().stream().map(nature -> new NatureDTO(nature.name())).toList()));
    }
}
