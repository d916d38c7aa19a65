/*
 * Resolves the owner string against accounts by username and organizations by name, and only then
 * asks the domain service to create the team. A created team is passed by id to the matching
 * ownership service. The single payload variable starts as an error and is replaced at each step,
 * so whichever step ran last decides the response. Team creation must come first because the
 * ownership record needs the new team's id.
 */
package fr.brarivan.ocp.application.team.services;

import fr.brarivan.ocp.application.team.dto.CreateTeamInput;
import fr.brarivan.ocp.application.team.dto.CreateTeamSuccessPayload;
import fr.brarivan.ocp.application.team.services.api.ITeamCreationApplicationService;
import fr.brarivan.ocp.application.team.services.api.ITeamMapper;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountTeamOwnershipCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Creates a team and records its owner, which is either an account or an organization, in one
 * transaction.
 */
@Service
public class TeamCreationApplicationService implements ITeamCreationApplicationService {

    /**
     * Domain service that builds the team from the input and name, reporting the outcome as a
     * Success or a Failure rather than throwing.
     */
    private final ITeamCreationService teamCreationService;

    private final IAccountSearchService accountSearchService;

    private final IOrganizationSearchService organizationSearchService;

    /**
     * Links an existing team id to an account id; used only when the owner resolves to an account.
     */
    private final IAccountTeamOwnershipCreationService accountTeamOwnershipCreationService;

    /**
     * Links an existing team id to an organization id; used only when no account matched the owner
     * string.
     */
    private final IOrganizationTeamOwnershipCreationService organizationTeamOwnershipCreationService;

    private final ITeamMapper teamMapper;

    /**
     * Source of the not-found message used for the initial error payload.
     */
    private final IOCPMessageService messageService;

    public TeamCreationApplicationService(ITeamCreationService teamCreationService,
            IAccountSearchService accountSearchService,
            IOrganizationSearchService organizationSearchService,
            IAccountTeamOwnershipCreationService accountTeamOwnershipCreationService,
            IOrganizationTeamOwnershipCreationService organizationTeamOwnershipCreationService,
            ITeamMapper teamMapper,
            IOCPMessageService messageService) {
        // Each dependency is checked here, so a missing bean fails with a NullPointerException at
        // construction rather than midway through a request.
        this.teamCreationService = Objects.requireNonNull(teamCreationService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.accountTeamOwnershipCreationService = Objects.requireNonNull(accountTeamOwnershipCreationService);
        this.organizationTeamOwnershipCreationService = Objects.requireNonNull(organizationTeamOwnershipCreationService);
        this.teamMapper = Objects.requireNonNull(teamMapper);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * The caller needs the general create permission on teams plus add_team on ownerId as either
     * an account or an organization. Spring checks this before the body runs, so a denied caller
     * never reaches the lookups.
     */
    @Override
    @Transactional
    @PreAuthorize("""
        hasPermission(null, 'Team', 'create') and ( \
        hasPermission(#input.ownerId, 'Account', 'add_team') or \
        hasPermission(#input.ownerId, 'Organization', 'add_team') \
        )""")
    public IPayload createTeam(CreateTeamInput input) {
        // Starts as a not-found error, so this payload is returned when ownerId matches neither an
        // account nor an organization.
        IPayload payload = new ErrorPayload(input.id(), this.messageService.notFound());
        // The same string is looked up both as a username and as an organization name.
        Optional<Account> optionalAccount = this.accountSearchService.findByUsername(input.ownerId());
        // Both lookups always run, even when the account lookup already succeeded.
        Optional<Organization> optionalOrganization = this.organizationSearchService.findByName(input.ownerId());
        if (optionalAccount.isPresent() || optionalOrganization.isPresent()) {
            IResult<Team> teamCreationResult = this.teamCreationService.createTeam(input, input.name());
            // A failed team creation returns its own message, and no ownership is attempted; the
            // transaction is not marked rollback-only on this path.
            if (teamCreationResult instanceof Failure<Team> failure) {
                payload = new ErrorPayload(input.id(), failure.message());
            } else if (teamCreationResult instanceof Success<Team> teamCreationSuccess) {
                var team = teamCreationSuccess.data();
                // If the ownership result is neither a Failure nor a Success, none of the branches
                // below match and the payload keeps the not-found error.
                IResult<?> teamOwnershipCreationResult = null;
                // When ownerId matches both an account and an organization, the account wins and
                // the organization is ignored.
                if (optionalAccount.isPresent()) {
                    UUID ownerId = optionalAccount.get().getId();
                    teamOwnershipCreationResult = this.accountTeamOwnershipCreationService.createAccountTeamOwnership(input, team.getId(), ownerId);
                } else if (optionalOrganization.isPresent()) {
                    UUID ownerId = optionalOrganization.get().getId();
                    teamOwnershipCreationResult = this.organizationTeamOwnershipCreationService.createOrganizationTeamOwnership(input, team.getId(), ownerId);
                }
                // An ownership failure returns an error payload and marks the surrounding
                // transaction for rollback, so the created team does not persist without an owner.
                if (teamOwnershipCreationResult instanceof Failure<?> ownershipFailure) {
                    // Marking the transaction rollback-only undoes the team without throwing, so
                    // the method can still return an error payload. It relies on the active
                    // transaction that @Transactional opens for this call.
                    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                    payload = new ErrorPayload(input.id(), ownershipFailure.message());
                } else if (teamOwnershipCreationResult instanceof Success) {
                    // The created team is mapped to a DTO, and the payload echoes input.id() so
                    // the client can match the response to its request.
                    payload = new CreateTeamSuccessPayload(input.id(), this.teamMapper.toDTO(teamCreationSuccess.data()));
                }
            }
        }
        // One of four outcomes: not found, team failure, ownership failure, or success.
        return payload;
    }
}
