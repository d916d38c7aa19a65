/*
 * Declares deletion of one team or of a list of teams by id; each call carries the cause and
 * returns a result with no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service used to delete teams.
 */
public interface ITeamDeletionService {

    IResult<Void> deleteTeam(ICause cause, UUID teamId);

    IResult<Void> deleteAll(ICause cause, List<UUID> teamIds);
}
