/*
 * Contract behind team deletion: takes the deletion input and answers with a payload.
 */
package fr.brarivan.ocp.application.team.services.api;

import fr.brarivan.ocp.application.team.dto.DeleteTeamInput;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Application service of teams.
 */
public interface ITeamDeletionApplicationService {

    IPayload deleteTeam(DeleteTeamInput input);

}
