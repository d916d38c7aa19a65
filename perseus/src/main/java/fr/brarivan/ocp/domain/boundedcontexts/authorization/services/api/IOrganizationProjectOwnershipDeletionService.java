/*
 * Declares two deletions of organization project ownerships: those of one project, keyed by its
 * String id, and all those of one organization, keyed by its name.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service of the authorization bounded context.
 */
public interface IOrganizationProjectOwnershipDeletionService {

    IResult<Void> deleteOrganizationProjectOwnershipByProjectId(ICause cause, String projectId);

    IResult<Void> deleteAllOrganizationProjectOwnership(ICause cause, String organizationName);

}
