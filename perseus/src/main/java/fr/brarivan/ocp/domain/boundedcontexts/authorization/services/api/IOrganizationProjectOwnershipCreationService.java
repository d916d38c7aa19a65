/*
 * Declares the link that makes an organization own a project. The project is given by its String
 * id and the organization by UUID, and the result holds the created ownership.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service of the authorization bounded context.
 */
public interface IOrganizationProjectOwnershipCreationService {

    IResult<OrganizationProjectOwnership> createOrganizationProjectOwnership(ICause cause, String projectId, UUID organizationId);

}
