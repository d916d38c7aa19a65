/*
 * Lists the teams owned by an organization identified by name, paged by keyset over the
 * organization's ownership records. It resolves the organization, pages its team ownerships, loads
 * the referenced teams by id and maps each one to a DTO. The result is wrapped in a window whose
 * paging flags come from the ownership page.
 */
package fr.brarivan.ocp.application.team.services;

import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.IOrganizationTeamApplicationService;
import fr.brarivan.ocp.application.team.services.api.ITeamMapper;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.TeamSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipSearchService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrganizationTeamApplicationService implements IOrganizationTeamApplicationService {

	private final IOrganizationSearchService organizationSearchService;

	private final IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService;

	private final TeamSearchService teamSearchService;

	private final ITeamMapper teamMapper;

	public OrganizationTeamApplicationService(IOrganizationSearchService organizationSearchService, IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService, TeamSearchService teamSearchService,
			ITeamMapper teamMapper) {
		this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
		this.organizationTeamOwnershipSearchService = Objects.requireNonNull(organizationTeamOwnershipSearchService);
		this.teamSearchService = Objects.requireNonNull(teamSearchService);
		this.teamMapper = Objects.requireNonNull(teamMapper);
	}

	/**
	 * The `list_teams` permission is checked against the organization name before the method body
	 * runs; the read-only transaction covers every lookup and each team mapping.
	 */
	@Override
	@Transactional(readOnly = true)
	@PreAuthorize("hasPermission(#organizationName, 'Organization', 'list_teams')")
	public Window<TeamDTO> findOwnedTeams(String organizationName, KeysetScrollPosition position, int limit, Map<String, Object> filter) {

		// An unknown organization name yields an empty window with both paging flags false, not an
		// error.
		Optional<Organization> optionalOrganization = this.organizationSearchService.findByName(organizationName);
		if (optionalOrganization.isPresent()) {
			Organization organization = optionalOrganization.get();

			// Position and limit apply to the ownership records, so the page boundaries are those
			// of ownerships, and the teams are fetched afterwards from the ids collected.
			var window = this.organizationTeamOwnershipSearchService.findAllByOrganizationId(organization.getId(), position, limit);
			var teamIds = window.getContent().stream()
					.map(OrganizationTeamOwnership::getTeam)
					.map(AggregateReference::getId)
					.toList();

			var teams = this.teamSearchService.findAllByIds(teamIds)
					.stream()
					.map(teamMapper::toDTO)
					.toList();

			// The position function ignores its index and always returns the request's position,
			// so every item in the resulting window reports the same scroll position.
			return new Window<>(teams, i -> position, window.hasNext(), window.hasPrevious());
		}

		return new Window<>(List.of(), i -> position, false, false);
	}
}
