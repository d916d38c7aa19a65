/*
 * Lists one page of the teams that an account owns, after a list_teams permission check on the
 * username. It resolves the username to an account, reads a keyset-paginated window of ownership
 * records, loads the referenced teams and maps them to DTOs. Paging flags come from the ownership
 * window, while the content comes from the team lookup.
 */
package fr.brarivan.ocp.application.team.services;

import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.ITeamMapper;
import fr.brarivan.ocp.application.team.services.api.IUserTeamApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountTeamOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamSearchService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Application service to find the teams owned by a user.
 */
@Service
public class UserTeamApplicationService implements IUserTeamApplicationService {

	private final IAccountSearchService accountSearchService;

	private final IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService;

	private final ITeamSearchService teamSearchService;

	private final ITeamMapper teamMapper;

	public UserTeamApplicationService(IAccountSearchService accountSearchService, IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService, ITeamSearchService teamSearchService, ITeamMapper teamMapper) {
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.accountTeamOwnershipSearchService = Objects.requireNonNull(accountTeamOwnershipSearchService);
		this.teamSearchService = Objects.requireNonNull(teamSearchService);
		this.teamMapper = Objects.requireNonNull(teamMapper);
	}

	/**
	 * The filter argument is accepted but not read by this method.
	 */
	@Override
	@Transactional(readOnly = true)
	@PreAuthorize("hasPermission(#username, 'User', 'list_teams')")
	public Window<TeamDTO> findOwnedTeams(String username, KeysetScrollPosition position, int limit, Map<String, Object> filter) {
		// An unknown username falls through to an empty window.
		var optionalAccount = this.accountSearchService.findByUsername(username);
		if (optionalAccount.isPresent()) {
			var account = optionalAccount.get();
			// The position and limit are applied to ownership records, so the page size counts
			// ownerships rather than teams.
			Window<AccountTeamOwnership> window = this.accountTeamOwnershipSearchService.findAllByOwnerId(account.getId(), position, limit);

			// Ownership records keep only a reference to the team, so the ids are extracted for
			// one batch load.
			List<UUID> teamIds = window.getContent().stream()
					.map(AccountTeamOwnership::getTeam)
					.map(AggregateReference::getId)
					.toList();
			// Team order in the page follows what findAllByIds returns.
			List<TeamDTO> teams = this.teamSearchService.findAllByIds(teamIds)
					.stream()
					.map(this.teamMapper::toDTO)
					.toList();

			// Every index maps back to the incoming position, while hasNext and hasPrevious are
			// copied from the ownership window.
			return new Window<>(teams, index -> position, window.hasNext(), window.hasPrevious());
		}
		// An empty page with both navigation flags false, so there is nothing to scroll to.
		return new Window<>(List.of(), index -> position, false, false);
	}

}
