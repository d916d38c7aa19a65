/*
 * Reads teams for the application layer in read-only transactions, converting domain entities to
 * DTOs through the injected mappers. findById returns a team only when an account ownership or an
 * organization ownership record refers to it, so a team with neither is reported as absent.
 * findMembersById follows the team's membership references to load the member accounts and map
 * them to user DTOs.
 */
package fr.brarivan.ocp.application.team.services;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.ITeamMapper;
import fr.brarivan.ocp.application.team.services.api.ITeamSearchApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Membership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountTeamOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamSearchService;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Application service used to search for teams.
 */
@Service
public class TeamSearchApplicationService implements ITeamSearchApplicationService {

	/**
	 * Checked first in findById; it decides whether a team counts as owned by a single account.
	 */
	private final IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService;

	/**
	 * Consulted by findById only when no account ownership exists for the team.
	 */
	private final IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService;

	private final ITeamSearchService teamSearchService;

	private final ITeamMapper teamMapper;

	private final IAccountSearchService accountSearchService;

	private final IAccountMapper accountMapper;

	public TeamSearchApplicationService(IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService,
			IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService,
			ITeamSearchService teamSearchService, ITeamMapper teamMapper, IAccountSearchService accountSearchService,
			IAccountMapper accountMapper) {
		// Each collaborator is checked here, so a missing dependency fails at construction rather
		// than on the first search.
		this.accountTeamOwnershipSearchService = Objects.requireNonNull(accountTeamOwnershipSearchService);
		this.organizationTeamOwnershipSearchService = Objects.requireNonNull(organizationTeamOwnershipSearchService);
		this.teamSearchService = Objects.requireNonNull(teamSearchService);
		this.teamMapper = Objects.requireNonNull(teamMapper);
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.accountMapper = Objects.requireNonNull(accountMapper);
	}

	/**
	 * Permission to view the team is checked before the body runs. The result is empty either when
	 * ownership cannot be resolved or when the team itself is not found.
	 */
	@Override
	@Transactional(readOnly = true)
	@PreAuthorize("hasPermission(#teamId, 'Team', 'view')")
	public Optional<TeamDTO> findById(UUID teamId) {
		// Optional.or keeps the lookups lazy, so the organization ownership search runs only if
		// the account ownership search returns empty. Both branches yield an AggregateReference,
		// unwrapped to its id at the end.
		Optional<UUID> optionalTeamId = this.accountTeamOwnershipSearchService.findByTeamId(teamId)
				.map(AccountTeamOwnership::getTeam)
				.or(() -> this.organizationTeamOwnershipSearchService.findByTeamId(teamId)
						.map(OrganizationTeamOwnership::getTeam))
				.map(AggregateReference::getId);

		// An unowned team is treated as not found even if a team row exists.
		if (optionalTeamId.isEmpty()) {
			return Optional.empty();
		}

		// The team is loaded by the caller's id and mapped to a DTO; an empty search result stays
		// empty.
		return this.teamSearchService.findById(teamId).map(this.teamMapper::toDTO);
	}

	/**
	 * No permission check applies here. An unknown team id is not an error: it produces an empty
	 * member id list.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<UserDTO> findMembersById(@NotNull UUID teamId) {
		// Each Membership holds only a reference to its member account, so the ids are collected
		// here and resolved in a single batch below.
		List<UUID> memberIds = this.teamSearchService.findById(teamId)
				.map(Team::getMemberships)
				.orElse(Set.of())
				.stream()
				.map(Membership::getMember)
				.map(AggregateReference::getId)
				.toList();

		// The returned order and size follow what findAllById returns, not necessarily the order
		// of memberIds.
		return this.accountSearchService.findAllById(memberIds)
				.stream()
				.map(this.accountMapper::toUserDTO)
				.toList();
	}

}
