/*
 * Contract behind the removeOrganizationMember mutation: takes the removal input and answers with
 * a payload for the client.
 */
package fr.brarivan.ocp.application.organization.services.api;

import fr.brarivan.ocp.application.organization.dto.RemoveOrganizationMemberInput;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Removes members from organizations.
 */
public interface IOrganizationMemberRemovalApplicationService {

    IPayload removeMember(RemoveOrganizationMemberInput input);

}
