/*
 * Contract for the mutations that change an existing team: renaming it, adding or removing a
 * member, and granting or revoking its access to a project. Each takes its own input record and
 * answers with a payload.
 */
package fr.brarivan.ocp.application.team.services.api;

import fr.brarivan.ocp.application.team.dto.AddTeamMemberInput;
import fr.brarivan.ocp.application.team.dto.GrantProjectAccessInput;
import fr.brarivan.ocp.application.team.dto.RemoveTeamMemberInput;
import fr.brarivan.ocp.application.team.dto.RenameTeamInput;
import fr.brarivan.ocp.application.team.dto.RevokeProjectAccessInput;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Application service of teams.
 */
public interface ITeamUpdateApplicationService {

    IPayload renameTeam(RenameTeamInput input);

    IPayload addMember(AddTeamMemberInput input);

    IPayload removeMember(RemoveTeamMemberInput input);

    IPayload grantProjectAccess(GrantProjectAccessInput input);

    IPayload revokeProjectAccess(RevokeProjectAccessInput input);

}
