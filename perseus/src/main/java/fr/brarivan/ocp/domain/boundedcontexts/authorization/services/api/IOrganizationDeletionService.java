/*
 * Declares deletion of an organization identified by its name rather than its id; the result
 * carries no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service used to delete organizations.
 */
public interface IOrganizationDeletionService {

    IResult<Void> deleteOrganization(ICause cause, String organizationName);

}
