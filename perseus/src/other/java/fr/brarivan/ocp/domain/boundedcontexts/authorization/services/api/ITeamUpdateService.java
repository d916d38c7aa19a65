/*
 * Changes to an existing team, each taking the triggering cause and an id and returning an
 * IResult: renaming gives back the Team, while the other operations return no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The {@link Team} update service.
 * 
 *
 */
public interface ITeamUpdateService {

    IResult<Team> renameTeam(ICause cause, UUID id, String name);

    IResult<Void> addMember(ICause cause, UUID id, UUID uuid);

    IResult<Void> removeMember(ICause cause, UUID id, UUID uuid);

    IResult<Void> grantAccess(ICause cause, UUID id, String projectId, UUID uuid);

    IResult<Void> revokeAccess(ICause cause, UUID id, String uuid);

}
