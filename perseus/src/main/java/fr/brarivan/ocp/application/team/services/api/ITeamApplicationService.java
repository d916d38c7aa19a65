/*
 * Declares the team operations of the application layer: a lookup by id, a paged listing, a member
 * listing and the mutations to create, rename or delete a team, add or remove members and grant or
 * revoke project access. Each mutation takes its own input record and returns an IPayload rather
 * than throwing, so callers branch on the payload type to tell success from error.
 */
package fr.brarivan.ocp.application.team.services.api;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.team.dto.AddTeamMemberInput;
import fr.brarivan.ocp.application.team.dto.CreateTeamInput;
import fr.brarivan.ocp.application.team.dto.DeleteTeamInput;
import fr.brarivan.ocp.application.team.dto.GrantProjectAccessInput;
import fr.brarivan.ocp.application.team.dto.RemoveTeamMemberInput;
import fr.brarivan.ocp.application.team.dto.RenameTeamInput;
import fr.brarivan.ocp.application.team.dto.RevokeProjectAccessInput;
import fr.brarivan.ocp.application.team.dto.TeamDTO;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ITeamApplicationService {

    Optional<TeamDTO> findById(UUID id);

    Page<TeamDTO> findAll(Pageable pageable);

    IPayload createTeam(CreateTeamInput input);

    IPayload renameTeam(RenameTeamInput input);

    IPayload deleteTeam(DeleteTeamInput input);

    IPayload addMember(AddTeamMemberInput input);

    IPayload removeMember(RemoveTeamMemberInput input);

    /**
     * Returns a plain list instead of an Optional, unlike findById, and the team id is required to
     * be non-null.
     */
    List<UserDTO> findMembersById(@NotNull UUID id);

    IPayload grantProjectAccess(GrantProjectAccessInput input);

    IPayload revokeProjectAccess(RevokeProjectAccessInput input);

}
