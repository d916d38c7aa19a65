/*
 * Deletes a team on request. It checks the caller's delete permission on the team id, runs the
 * domain deletion in a transaction, and converts the domain result into a GraphQL payload tied to
 * the input's id.
 */
package fr.brarivan.ocp.application.team.services;

import fr.brarivan.ocp.application.team.dto.DeleteTeamInput;
import fr.brarivan.ocp.application.team.services.api.ITeamDeletionApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamDeletionService;

import java.util.Objects;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TeamDeletionApplicationService implements ITeamDeletionApplicationService {

    private final ITeamDeletionService teamDeletionService;

    public TeamDeletionApplicationService(ITeamDeletionService teamDeletionService) {
        this.teamDeletionService = Objects.requireNonNull(teamDeletionService);
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#input.teamId, 'Team', 'delete')")
    public IPayload deleteTeam(DeleteTeamInput input) {
        // The input is passed as well as the team id, and the result decides which payload is
        // returned.
        IResult<Void> result = this.teamDeletionService.deleteTeam(input, input.teamId());
        return this.toPayload(input, result);
    }

    /**
     * Maps a `Failure` to an `ErrorPayload` carrying its message and a `Success` to a
     * `SuccessPayload`; both reuse the input's id. Any other `IResult` leaves the payload null.
     */
    private IPayload toPayload(IInput input, IResult<?> result) {
        IPayload payload = null;
        if (result instanceof Failure<?> failure) {
            payload = new ErrorPayload(input.id(), failure.message());
        } else if (result instanceof Success<?>) {
            payload = new SuccessPayload(input.id());
        }
        return payload;
    }
}
