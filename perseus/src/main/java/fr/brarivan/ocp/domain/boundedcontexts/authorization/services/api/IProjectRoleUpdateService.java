/*
 * Updates the permission list of an existing project role, chosen by its UUID, under a given
 * cause; the IResult carries no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectPermission;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The {@link ProjectRole} update service.
 *
 *
 */
public interface IProjectRoleUpdateService {

    IResult<Void> updateProjectPermissions(ICause cause, UUID projectRoleId, List<ProjectPermission> permissions);

}
