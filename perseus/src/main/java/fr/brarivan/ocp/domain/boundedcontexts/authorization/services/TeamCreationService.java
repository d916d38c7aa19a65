/*
 * Creates a team from a name and stores it, returning the new team in a Success. A blank name
 * gives a cannotBeBlank Failure, and then nothing is built or saved. Unlike role creation, this
 * service does not check whether the name is already used.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.ITeamRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link ITeamCreationService}.
 *
 */
@Service
public class TeamCreationService implements ITeamCreationService {

    private final ITeamRepository teamRepository;

    private final IOCPMessageService messageService;

    /**
     * TeamCreationService constructor.
     * @param teamRepository the team repository
     * @param messageService the message service.
     */
    public TeamCreationService(ITeamRepository teamRepository, IOCPMessageService messageService) {
        this.teamRepository = Objects.requireNonNull(teamRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Team> createTeam(final ICause cause, String name) {
        IResult<Team> result = null;

        // isBlank is called directly, so name must be non-null; empty and whitespace-only names
        // both fail.
        if (name.isBlank()) {
            result = new Failure<>(this.messageService.cannotBeBlank());
        } else {
            // The cause goes to the builder with the name, and the instance saved here is the same
            // one handed back to the caller.
            Team team = Team.newTeam().name(name).build(cause);
            this.teamRepository.save(team);
            result = new Success<>(team);
        }
        return result;
    }
}
