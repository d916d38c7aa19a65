/*
 * Contract for the organization mutations that the GraphQL data fetchers call; each method takes a
 * mutation input and answers with a payload rather than a domain object.
 */
package fr.brarivan.ocp.application.organization.services.api;

import fr.brarivan.ocp.application.organization.dto.CreateOrganizationInput;
import fr.brarivan.ocp.application.organization.dto.DeleteOrganizationInput;
import fr.brarivan.ocp.application.organization.dto.InviteOrganizationMembersInput;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Creates organizations, invites their members and deletes them.
 */
public interface IOrganizationApplicationService {

    IPayload createOrganization(CreateOrganizationInput input);

    IPayload inviteMembers(InviteOrganizationMembersInput input);

    IPayload deleteOrganization(DeleteOrganizationInput input);

}
