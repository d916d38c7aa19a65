/*
 * Declares organization creation from a name alone, given the cause of the request; the result
 * holds the new Organization or a failure.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service of the authorization bounded context.
 */
public interface IOrganizationCreationService {

    IResult<Organization> createOrganization(ICause cause, String name);

}
