/*
 * Changes existing teams: renaming, adding and removing members, and granting or revoking a team's
 * access to a project. Each operation loads the team by id, lets the team apply the change with
 * the cause, saves it and wraps the outcome in an IResult, with notFound as the failure message.
 * Granting and revoking single access also need the current account to be one of the project's
 * owners. Removing a project from every team starts from a repository query for teams that
 * reference it.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.ITeamRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamUpdateService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link ITeamUpdateService}.
 *
 */
@Service
public class TeamUpdateService implements ITeamUpdateService {

    private final ITeamRepository teamRepository;

    private final IProjectOwnershipSearchService projectOwnershipSearchService;

    private final IMessageService messageService;

    /**
     * TeamUpdateService constructor.
     * @param teamRepository the team repository
     * @param projectOwnershipSearchService the project ownership search service
     * @param messageService the message service
     */
    public TeamUpdateService(ITeamRepository teamRepository, IProjectOwnershipSearchService projectOwnershipSearchService, IMessageService messageService) {
        this.teamRepository = Objects.requireNonNull(teamRepository);
        this.projectOwnershipSearchService = Objects.requireNonNull(projectOwnershipSearchService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Team> renameTeam(final ICause cause, UUID teamId, String newName) {
        Optional<Team> optionalTeam = this.teamRepository.findById(teamId);
        if (optionalTeam.isPresent()) {
            Team team = optionalTeam.get();
            // Unlike team creation, no blank check is made here before the new name reaches the
            // team.
            team.updateName(cause, newName);
            this.teamRepository.save(team);
            // The saved team is returned so the caller sees the new name without another lookup.
            return new Success<>(team);
        }
        return new Failure<>(this.messageService.notFound());
    }

    @Override
    public IResult<Void> addMember(final ICause cause, UUID teamId, UUID accountId) {
        Optional<Team> optionalTeam = this.teamRepository.findById(teamId);
        if (optionalTeam.isPresent()) {
            Team team = optionalTeam.get();
            team.addMember(cause, accountId);
            this.teamRepository.save(team);
            return new Success<>(null);
        }
        return new Failure<>(this.messageService.notFound());
    }

    @Override
    public IResult<Void> removeMember(final ICause cause, UUID teamId, UUID accountId) {
        Optional<Team> optionalTeam = this.teamRepository.findById(teamId);
        if (optionalTeam.isPresent()) {
            Team team = optionalTeam.get();
            team.removeMember(cause, accountId);
            this.teamRepository.save(team);
            return new Success<>(null);
        }
        return new Failure<>(this.messageService.notFound());
    }

    @Override
    public IResult<Void> grantAccess(final ICause cause, UUID teamId, String projectId, UUID projectRoleId) {
        Optional<Team> optionalTeam = this.teamRepository.findById(teamId);
        // Ownership is checked only once the team is found, since && short-circuits; a missing
        // team and a caller who does not own the project both end in the same notFound failure.
        if (optionalTeam.isPresent() && currentUserIsProjectOwner(projectId)) {
            Team team = optionalTeam.get();
            team.grantAccess(cause, projectId, projectRoleId);
            this.teamRepository.save(team);
            return new Success<>(null);
        }
        return new Failure<>(this.messageService.notFound());
    }

    @Override
    public IResult<Void> revokeAccess(final ICause cause, UUID teamId, String projectId) {
        Optional<Team> optionalTeam = this.teamRepository.findById(teamId);
        // Same ownership gate as grantAccess, so only a project owner can remove a team's access.
        if (optionalTeam.isPresent() && currentUserIsProjectOwner(projectId)) {
            Team team = optionalTeam.get();
            team.revokeAccess(cause, projectId);
            this.teamRepository.save(team);
            return new Success<>(null);
        }
        return new Failure<>(this.messageService.notFound());
    }

    @Override
    public IResult<Void> revokeAllAccess(final ICause cause, AggregateReference<Project, String> projectId) {
        // Teams are listed by project id, then each is reloaded by id, and only the reloaded
        // instance is changed and saved; a team gone between the two lookups is skipped by
        // ifPresent. No ownership check is made here, and Success is returned even when no team
        // references the project.
        for (Team team : this.teamRepository.findAllReferencingProject(projectId.getId())) {
            this.teamRepository.findById(team.getId()).ifPresent(fullTeam -> {
                fullTeam.revokeAccess(cause, projectId.getId());
                this.teamRepository.save(fullTeam);
            });
        }
        return new Success<>(null);
    }

    /**
     * True when the current account's id equals the owner id of any ownership record for the
     * project: with owners A and B and current account B it returns true, and with no records it
     * returns false. anyMatch stops at the first match, and the current account is looked up again
     * for each owner it compares.
     */
    private boolean currentUserIsProjectOwner(String projectId) {
        Stream<UUID> projectOwnerIds = this.projectOwnershipSearchService.findAllByProjectId(projectId).stream()
                .map(projectOwnership -> projectOwnership.getOwner().getId());
        return projectOwnerIds.anyMatch(projectOwnerId -> Objects.equals(AccountIdProvider.getCurrentAccount().getId(), projectOwnerId));
    }
}
