/*
 * Applies team changes (rename, membership and project access) inside write transactions, each
 * guarded by an edit permission on the team. Every operation calls the domain team update service,
 * then turns its IResult into an error or success payload keyed by the input id. Membership
 * changes first resolve the username to an account and answer with a not-found error when none
 * exists. When the team is owned by an organization, adding a member also requires the account to
 * be a member of that organization.
 */
package fr.brarivan.ocp.application.team.services;

import fr.brarivan.ocp.application.team.dto.AddTeamMemberInput;
import fr.brarivan.ocp.application.team.dto.GrantProjectAccessInput;
import fr.brarivan.ocp.application.team.dto.RemoveTeamMemberInput;
import fr.brarivan.ocp.application.team.dto.RenameTeamInput;
import fr.brarivan.ocp.application.team.dto.RevokeProjectAccessInput;
import fr.brarivan.ocp.application.team.services.api.ITeamUpdateApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationMembership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Application service used to update a team.
 */
@Service
public class TeamUpdateApplicationService implements ITeamUpdateApplicationService {

	private final IAccountSearchService accountSearchService;

	private final ITeamUpdateService teamUpdateService;

	private final IOrganizationSearchService organizationSearchService;

	/**
	 * Used only by addMember to find the organization, if any, that owns the team.
	 */
	private final IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService;

	/**
	 * Provides the error messages for not-found and for adding an account that is outside the
	 * owning organization.
	 */
	private final IOCPMessageService messageService;

	public TeamUpdateApplicationService(IAccountSearchService accountSearchService, ITeamUpdateService teamUpdateService, IOrganizationSearchService organizationSearchService, IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService, IOCPMessageService messageService) {
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.teamUpdateService = Objects.requireNonNull(teamUpdateService);
		this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
		this.organizationTeamOwnershipSearchService = Objects.requireNonNull(organizationTeamOwnershipSearchService);
		this.messageService = Objects.requireNonNull(messageService);
	}

	/**
	 * The input is passed through as the first argument, alongside the extracted team id and new
	 * name.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasPermission(#input.teamId, 'Team', 'edit')")
	public IPayload renameTeam(RenameTeamInput input) {
		var result = this.teamUpdateService.renameTeam(input, input.teamId(), input.newName());
		return this.toPayload(input, result);
	}

	/**
	 * The outcome depends on three checks in order. An unknown username gives notFound. A team
	 * with an organization owner accepts only that organization's members. A team without a
	 * resolvable organization owner accepts any existing account.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasPermission(#input.teamId, 'Team', 'edit')")
	public IPayload addMember(AddTeamMemberInput input) {
		// The default payload stays in place when the username does not match an account.
		IPayload payload = new ErrorPayload(input.id(), this.messageService.notFound());
		var optionalAccount= this.accountSearchService.findByUsername(input.username());
		if (optionalAccount.isPresent()) {
			var account = optionalAccount.get();

			// The organization is resolved in two steps, from the ownership record to the
			// organization id and then to the organization. If either step yields nothing, the
			// result is empty and the else branch adds the member without a membership check.
			var optionalOrganization = this.organizationTeamOwnershipSearchService.findByTeamId(input.teamId())
					.map(OrganizationTeamOwnership::getOwner)
					.map(AggregateReference::getId)
					.flatMap(this.organizationSearchService::findById);

			if (optionalOrganization.isPresent()) {
				var organization = optionalOrganization.get();

				// Organization memberships hold only account references, so the ids are gathered
				// before the accounts are loaded.
				List<UUID> memberIds = organization.getMemberships().stream()
						.map(OrganizationMembership::member)
						.map(AggregateReference::getId)
						.toList();
				// Membership is decided by comparing account names with the requested username.
				// For example, if the organization's members are named alice and bob, adding carol
				// is rejected.
				var isMember = this.accountSearchService.findAllById(memberIds).stream()
						.map(Account::getName)
						.anyMatch(input.username()::equals);

				// A rejected addition returns an error payload without calling the team update
				// service.
				if (isMember) {
					var result = this.teamUpdateService.addMember(input, input.teamId(), account.getId());
					payload = this.toPayload(input, result);
				} else {
					payload = new ErrorPayload(input.id(), this.messageService.cannotAddNonOrganizationMemberInTeam());
				}
			} else {
				// Teams not owned by a found organization, such as account-owned teams, skip the
				// organization membership check.
				var result = this.teamUpdateService.addMember(input, input.teamId(), account.getId());
				payload = this.toPayload(input, result);
			}
		}
		return payload;
	}

	/**
	 * Unlike addMember, removal does not consult organization membership; only the username must
	 * resolve to an account.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasPermission(#input.teamId, 'Team', 'edit')")
	public IPayload removeMember(RemoveTeamMemberInput input) {
		IPayload payload = new ErrorPayload(input.id(), this.messageService.notFound());
		var optionalAccountDTO= this.accountSearchService.findByUsername(input.username());
		if (optionalAccountDTO.isPresent()) {
			var result = this.teamUpdateService.removeMember(input, input.teamId(), optionalAccountDTO.get().getId());
			payload = this.toPayload(input, result);
		}
		return payload;
	}

	/**
	 * The project and role ids are forwarded unchanged, so validating them is left to the team
	 * update service.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasPermission(#input.teamId, 'Team', 'edit')")
	public IPayload grantProjectAccess(GrantProjectAccessInput input) {
		var result = this.teamUpdateService.grantAccess(input, input.teamId(), input.projectId(), input.projectRoleId());
		return this.toPayload(input, result);
	}

	/**
	 * Revocation needs only the team and project; no role is involved.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasPermission(#input.teamId, 'Team', 'edit')")
	public IPayload revokeProjectAccess(RevokeProjectAccessInput input) {
		var result = this.teamUpdateService.revokeAccess(input, input.teamId(), input.projectId());
		return this.toPayload(input, result);
	}

	/**
	 * The domain result becomes a payload. A Failure keeps its message in an ErrorPayload, while a
	 * Success becomes a SuccessPayload; both carry the input id so the caller can match the
	 * response.
	 */
	private IPayload toPayload(IInput input, IResult<?> result) {
		IPayload payload = null;
		if (result instanceof Failure<?>) {
			payload = new ErrorPayload(input.id(), ((Failure<?>) result).message());
		} else if (result instanceof Success<?>) {
			payload = new SuccessPayload(input.id());
		}
		return payload;
	}

}
