/*
 * Converts a `Team` entity into a `TeamDTO`. Each access rule's project role is resolved from the
 * full list of roles. The owner is resolved through the account ownership first and the
 * organization ownership second, and each is turned into its own DTO type.
 */
package fr.brarivan.ocp.application.team.services;

import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationMapper;
import fr.brarivan.ocp.application.projectrole.dto.ProjectRoleDTO;
import fr.brarivan.ocp.application.team.dto.ProjectAccessRuleDTO;
import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.ITeamMapper;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountTeamOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TeamMapper implements ITeamMapper {

	private final IProjectRoleSearchService projectRoleSearchService;

	private final IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService;

	private final IAccountSearchService accountSearchService;

	private final IAccountMapper accountMapper;

	private final IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService;

	private final IOrganizationSearchService organizationSearchService;

	private final IOrganizationMapper organizationMapper;

	public TeamMapper(IProjectRoleSearchService projectRoleSearchService, IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService, IAccountSearchService accountSearchService, IAccountMapper accountMapper,
			IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService, IOrganizationSearchService organizationSearchService, IOrganizationMapper organizationMapper) {
		this.projectRoleSearchService = Objects.requireNonNull(projectRoleSearchService);
		this.accountTeamOwnershipSearchService = Objects.requireNonNull(accountTeamOwnershipSearchService);
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.accountMapper = Objects.requireNonNull(accountMapper);
		this.organizationTeamOwnershipSearchService = Objects.requireNonNull(organizationTeamOwnershipSearchService);
		this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
		this.organizationMapper = Objects.requireNonNull(organizationMapper);
	}

	/**
	 * All the role, ownership, account and organization lookups for one team run inside a single
	 * read-only transaction.
	 */
	@Override
	@Transactional(readOnly = true)
	public TeamDTO toDTO(Team team) {
		// Every role is loaded on each call and indexed by id, so mapping a list of teams reloads
		// the roles once per team. `Collectors.toMap` throws `IllegalStateException` if two roles
		// share an id.
		var projectRoles = this.projectRoleSearchService.findAll();
		var idToRole = projectRoles.stream().collect(Collectors.toMap(ProjectRole::getId, Function.identity()));

		List<ProjectAccessRuleDTO> projectAccessRules = team.getProjectAccessRules().stream().map(rule -> {
			// The rule's role id is expected to be among the roles loaded above; the DTO keeps
			// only the role's id and name.
			var role = idToRole.get(rule.getProjectRole().getId());
			return new ProjectAccessRuleDTO(rule.getId(), rule.getProject().getId(), new ProjectRoleDTO(role.getId(), role.getName()));
		}).toList();

		// The owner is either an account or, failing that, an organization
		Optional<Object> ownerDTO = this.accountTeamOwnershipSearchService.findByTeamId(team.getId())
				.map(AccountTeamOwnership::getOwner)
				.map(AggregateReference::getId)
				.flatMap(this.accountSearchService::findById)
				.map(this.accountMapper::toUserDTO)
				.map(Object.class::cast)
				.or(() -> this.organizationTeamOwnershipSearchService.findByTeamId(team.getId())
						.map(OrganizationTeamOwnership::getOwner)
						.map(AggregateReference::getId)
						.flatMap(this.organizationSearchService::findById)
						.map(this.organizationMapper::toDTO));

		// The account branch falls through to the organization branch whenever any of its steps is
		// empty, either no ownership or no account found. The `Object` cast unifies the two DTO
		// types. When neither branch yields an owner, `get()` throws `NoSuchElementException`, so
		// every team needs a resolvable owner.
		return new TeamDTO(team.getId(), team.getName(), projectAccessRules, ownerDTO.get());
	}
}
