/*
 * Contract behind team creation: takes the creation input and answers with a payload.
 */
package fr.brarivan.ocp.application.team.services.api;

import fr.brarivan.ocp.application.team.dto.CreateTeamInput;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Application service of teams.
 */
public interface ITeamCreationApplicationService {

    IPayload createTeam(CreateTeamInput input);

}
