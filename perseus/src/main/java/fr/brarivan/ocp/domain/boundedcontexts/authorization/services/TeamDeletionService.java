/*
 * Deletes teams, either one by id or many from a list of ids. Each team is loaded first, then
 * disposed with the cause, then deleted from the repository, in that order. Single deletion
 * reports a missing team as a notFound Failure. Bulk deletion skips ids that match nothing and
 * returns Success whatever it finds.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.ITeamRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamDeletionService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link ITeamDeletionService}.
 *
 */
@Service
public class TeamDeletionService implements ITeamDeletionService {

    private final ITeamRepository teamRepository;

    private final IMessageService messageService;

    /**
     * TeamDeletionService constructor.
     * @param teamRepository the team repository
     * @param messageService the message service
     */
    public TeamDeletionService(ITeamRepository teamRepository, IMessageService messageService) {
        this.teamRepository = Objects.requireNonNull(teamRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteTeam(ICause cause, UUID teamId) {
        Optional<Team> optionalTeam = this.teamRepository.findById(teamId);
        if (optionalTeam.isPresent()) {
            Team team = optionalTeam.get();
            // The team is disposed with the cause before the repository delete, the same order
            // deleteAll follows for each team.
            team.dispose(cause);
            this.teamRepository.delete(team);
            return new Success<>(null);
        }
        return new Failure<>(this.messageService.notFound());
    }

    @Override
    public IResult<Void> deleteAll(ICause cause, List<UUID> teamIds) {
        // Only teams the repository finds are visited, so unknown ids or an empty list delete
        // nothing yet still reach Success; each team is deleted with its own call, not in one
        // batch.
        for (Team team : this.teamRepository.findAllById(teamIds)) {
            team.dispose(cause);
            this.teamRepository.delete(team);
        }
        return new Success<>(null);
    }
}
