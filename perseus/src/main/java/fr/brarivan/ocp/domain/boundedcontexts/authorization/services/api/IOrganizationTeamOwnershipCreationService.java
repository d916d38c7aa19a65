/*
 * Declares the creation of the link by which an owner, given by UUID, owns a team; the result
 * holds the created OrganizationTeamOwnership or a failure.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service of the authorization bounded context.
 */
public interface IOrganizationTeamOwnershipCreationService {

    IResult<OrganizationTeamOwnership> createOrganizationTeamOwnership( ICause cause, UUID teamId, UUID ownerId );

}
