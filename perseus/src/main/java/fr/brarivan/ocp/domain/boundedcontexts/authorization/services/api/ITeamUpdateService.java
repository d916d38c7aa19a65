/*
 * Declares team changes: renaming, which returns the updated team, adding and removing members by
 * account and team ids, and granting and revoking access; every operation takes the cause and
 * returns a result.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Service used to edit teams.
 */
public interface ITeamUpdateService {
    IResult<Team> renameTeam(ICause cause, UUID id, String name);

    IResult<Void> addMember(ICause cause, UUID accountId, UUID teamId);

    IResult<Void> removeMember(ICause cause, UUID accountId, UUID teamId);

    IResult<Void> grantAccess(ICause cause, UUID permissionId, String permissionAction, UUID teamId);

    /**
     * Unlike grantAccess, this takes no team id, only the permission id and action.
     */
    IResult<Void> revokeAccess(ICause cause, UUID permissionId, String permissionAction);

    IResult<Void> revokeAllAccess(ICause cause, AggregateReference<Project, String> projectId);

}
