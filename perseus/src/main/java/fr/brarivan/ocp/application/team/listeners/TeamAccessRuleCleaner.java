/*
 * Reacts to project deletion by asking the team update service to revoke all access tied to the
 * deleted project. A failed revocation is logged as a warning and does not propagate.
 */
package fr.brarivan.ocp.application.team.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamUpdateService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectDeletedEvent;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Service
public class TeamAccessRuleCleaner {

    private final ITeamUpdateService teamUpdateService;

    private final Logger logger = LoggerFactory.getLogger(TeamAccessRuleCleaner.class);

    public TeamAccessRuleCleaner(ITeamUpdateService teamUpdateService) {
        this.teamUpdateService = Objects.requireNonNull(teamUpdateService);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectDeletedEvent(ProjectDeletedEvent event) {
        // The event is passed along with the project id, which is wrapped as an aggregate
        // reference to match the team side's project references.
        IResult<Void> result = this.teamUpdateService.revokeAllAccess(event, AggregateReference.to(event.project().getId()));
        // A failure only produces a log line; no exception is thrown, so the project deletion that
        // already committed stays in place.
        if (result instanceof Failure<Void> failure) {
            this.logger.warn(failure.message());
        }
    }

}
