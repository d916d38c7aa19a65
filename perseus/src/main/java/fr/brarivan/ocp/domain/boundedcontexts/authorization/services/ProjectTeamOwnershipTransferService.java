/*
 * Moves everything an account owns, its project ownerships and its team ownerships, to a new
 * owner. When the new owner is another account, the existing records are rewritten in place with
 * the new owner id and saved. When it is an organization, team members outside the organization
 * are first invited to it. Then an organization-side ownership is created for each project and
 * team, and the account-side records are disposed and deleted. Both paths return a Success holding
 * null; in the organization path a failed creation surfaces as an IllegalStateException, not a
 * Failure result.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Membership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationMembership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IAccountTeamOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationProjectOwnershipCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationUpdateService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectTeamOwnershipTransferService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamSearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Used to transfer a project team ownership to another user or organization.
 *
 */
@Service
public class ProjectTeamOwnershipTransferService implements IProjectTeamOwnershipTransferService {

    /**
     * Source of the account's project ownerships. They are rewritten and saved in the account path
     * and deleted in the organization path.
     */
    private final IProjectOwnershipRepository projectOwnershipRepository;

    /**
     * Plays the same role for the account's team ownerships.
     */
    private final IAccountTeamOwnershipRepository accountTeamOwnershipRepository;

    /**
     * Loads the teams named by the account's team ownerships so their members can be compared with
     * the organization's members.
     */
    private final ITeamSearchService teamSearchService;

    private final IOrganizationUpdateService organizationUpdateService;

    private final IOrganizationTeamOwnershipCreationService organizationTeamOwnershipCreationService;

    private final IOrganizationProjectOwnershipCreationService organizationProjectOwnershipCreationService;

    /**
     * Receives the messages of failed invitations and failed ownership creations.
     */
    private final Logger logger = LoggerFactory.getLogger(ProjectTeamOwnershipTransferService.class);

    public ProjectTeamOwnershipTransferService(IProjectOwnershipRepository projectOwnershipRepository, IAccountTeamOwnershipRepository accountTeamOwnershipRepository,
            ITeamSearchService teamSearchService, IOrganizationUpdateService organizationUpdateService, IOrganizationTeamOwnershipCreationService organizationTeamOwnershipCreationService,
            IOrganizationProjectOwnershipCreationService organizationProjectOwnershipCreationService) {
        this.projectOwnershipRepository = Objects.requireNonNull(projectOwnershipRepository);
        this.accountTeamOwnershipRepository = Objects.requireNonNull(accountTeamOwnershipRepository);
        this.teamSearchService = Objects.requireNonNull(teamSearchService);
        this.organizationUpdateService = Objects.requireNonNull(organizationUpdateService);
        this.organizationTeamOwnershipCreationService = Objects.requireNonNull(organizationTeamOwnershipCreationService);
        this.organizationProjectOwnershipCreationService = Objects.requireNonNull(organizationProjectOwnershipCreationService);
    }

    @Override
    public IResult<Void> transferOwnershipAccount(ICause cause, AggregateReference<Account, UUID> currentOwner, Account newOwner) {
        // Both lists are read before any change, keyed on the current owner's id.
        List<ProjectOwnership> currentUserProjectOwnerships = this.projectOwnershipRepository.findAllByOwnerId(currentOwner.getId());
        List<AccountTeamOwnership> currentUserTeamOwnerships = this.accountTeamOwnershipRepository.findAllByOwnerId(currentOwner.getId());

        List<ProjectOwnership> updatedProjectOwnership = new ArrayList<>();
        // peek calls updateOwner, passing the cause, on each ownership as it flows into the new
        // list, so every record holds the new owner id before the batch save. An empty list leads
        // to an empty saveAll.
        currentUserProjectOwnerships.stream()
                .peek(projectOwnership -> projectOwnership.updateOwner(cause, newOwner.getId()))
                .forEach(updatedProjectOwnership::add);
        this.projectOwnershipRepository.saveAll(updatedProjectOwnership);

        List<AccountTeamOwnership> updatedAccountTeamOwnerships = new ArrayList<>();
        // Same rewrite for team ownerships. Projects are saved first, then teams, with no check
        // between the two saves.
        currentUserTeamOwnerships.stream()
                .peek(accountTeamOwnership -> accountTeamOwnership.updateOwner(cause, newOwner.getId()))
                .forEach(updatedAccountTeamOwnerships::add);
        this.accountTeamOwnershipRepository.saveAll(updatedAccountTeamOwnerships);

        // Success carries no value, and nothing in this path produces a Failure.
        return new Success<>(null);
    }

    @Override
    public IResult<Void> transferOwnershipOrganization(ICause cause, AggregateReference<Account, UUID> currentOwner, Organization newOwner) {
        List<ProjectOwnership> currentUserProjectOwnerships = this.projectOwnershipRepository.findAllByOwnerId(currentOwner.getId());
        List<AccountTeamOwnership> currentUserTeamOwnerships = this.accountTeamOwnershipRepository.findAllByOwnerId(currentOwner.getId());

        // Invitations are sent before any ownership moves. Their outcome is only logged and never
        // stops the transfer.
        this.updateOrganizationMembers(cause, currentUserTeamOwnerships, newOwner);

        // For each project, the organization ownership is created before the account ownership is
        // disposed. An exception from the creation stops the loop and skips every later step in
        // this method, including both deleteAll calls.
        currentUserProjectOwnerships.forEach(projectOwnership -> {
            this.transferProjectOwnership(cause, projectOwnership, newOwner);
            projectOwnership.dispose(cause);
        });

        // Records are deleted only after every project has been transferred and disposed.
        this.projectOwnershipRepository.deleteAll(currentUserProjectOwnerships);

        // Teams are handled after projects, so a failing team creation comes after all project
        // ownerships have already been deleted in this call.
        currentUserTeamOwnerships.forEach(accountTeamOwnership -> {
            this.transferTeamOwnership(cause, accountTeamOwnership, newOwner);
            accountTeamOwnership.dispose(cause);
        });

        this.accountTeamOwnershipRepository.deleteAll(currentUserTeamOwnerships);

        return new Success<>(null);
    }

    private void updateOrganizationMembers(ICause cause, List<AccountTeamOwnership> accountTeamOwnerships, Organization organization) {
        // Ids of the organization's current members, used to skip people already in it.
        List<UUID> organizationMembers = organization.getMemberships().stream()
                .map(OrganizationMembership::member)
                .map(AggregateReference::getId)
                .toList();
        // distinct ensures each team is requested once even when several ownership records refer
        // to the same team.
        List<UUID> teamIds = accountTeamOwnerships.stream()
                .map(AccountTeamOwnership::getTeam)
                .map(AggregateReference::getId)
                .distinct()
                .toList();
        List<Team> teams = this.teamSearchService.findAllByIds(teamIds);
        // Member ids of every owned team, flattened into one list.
        List<UUID> currentTeamMembers = teams.stream()
                .flatMap(team -> team.getMemberships().stream())
                .map(Membership::getMember)
                .map(AggregateReference::getId)
                .toList();

        // Keeps team members who are not already in the organization. For example, team members A,
        // B and C with B already in the organization gives invitations for A and C.
        List<UUID> nonOrganizationTeamsMembers = currentTeamMembers.stream()
                .filter(memberId -> !organizationMembers.contains(memberId))
                .toList();

        // Invitations are addressed by organization name, not id. A Failure is logged as a warning
        // and the transfer goes on.
        IResult<Void> result = this.organizationUpdateService.inviteMembers(cause, organization.getName(), nonOrganizationTeamsMembers);
        if (result instanceof Failure<Void> failure) {
            this.logger.warn(failure.message());
        }
    }

    /**
     * Creates the organization-side ownership of the project. A failure is logged and aborts the
     * transfer, so the account ownership is kept.
     */
    private void transferProjectOwnership(ICause cause, ProjectOwnership projectOwnership, Organization organization) {
        IResult<OrganizationProjectOwnership> result = this.organizationProjectOwnershipCreationService.createOrganizationProjectOwnership(cause, projectOwnership.getProject().getId(),
                organization.getId());
        if (result instanceof Failure<OrganizationProjectOwnership> failure) {
            this.logger.warn(failure.message());
            // The method returns void, so this exception is the only way a creation failure
            // reaches the caller.
            throw new IllegalStateException(failure.message());
        }
    }

    /**
     * Creates the organization-side ownership of the team. A failure is logged and aborts the
     * transfer, so the account ownership is kept.
     */
    private void transferTeamOwnership(ICause cause, AccountTeamOwnership accountTeamOwnership, Organization organization) {
        IResult<OrganizationTeamOwnership> result = this.organizationTeamOwnershipCreationService.createOrganizationTeamOwnership(cause, accountTeamOwnership.getTeam().getId(),
                organization.getId());
        if (result instanceof Failure<OrganizationTeamOwnership> failure) {
            this.logger.warn(failure.message());
            // Same pattern as the project case: the thrown exception is the only signal of a
            // failed team ownership creation.
            throw new IllegalStateException(failure.message());
        }
    }
}
