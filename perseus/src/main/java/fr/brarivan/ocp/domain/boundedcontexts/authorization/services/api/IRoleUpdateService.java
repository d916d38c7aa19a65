/*
 * Updates the permission list of the role with the given UUID, under a given cause; the IResult
 * reports the outcome but holds no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Permission;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The {@link Role} update service.
 *
 *
 */
public interface IRoleUpdateService {

    IResult<Void> updatePermissions(ICause cause, UUID currentRoleId, List<Permission> permissions);

}
