/*
 * Deletes the team with the given UUID under a given cause; the IResult holds no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The {@link Team} deletion service.
 * 
 *
 */
public interface ITeamDeletionService {

    IResult<Void> deleteTeam(ICause cause, UUID id);
}
