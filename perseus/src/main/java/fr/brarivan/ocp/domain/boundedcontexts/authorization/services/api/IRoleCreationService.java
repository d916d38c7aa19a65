/*
 * Creates a role with a name and a list of permissions, recording the cause, and returns the new
 * Role wrapped in an IResult.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Permission;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;

import java.util.List;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The {@link Role} creation service.
 *
 *
 */
public interface IRoleCreationService {

    IResult<Role> createRole(ICause cause, String name, List<Permission> permissions);

}
