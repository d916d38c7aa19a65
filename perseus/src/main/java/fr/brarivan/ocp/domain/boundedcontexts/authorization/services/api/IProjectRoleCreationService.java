/*
 * Creates a named project role from a list of project permissions, recording the cause that led to
 * it, and returns the new ProjectRole in an IResult.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectPermission;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;

import java.util.List;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The {@link ProjectRole} creation service.
 *
 *
 */
public interface IProjectRoleCreationService {

    IResult<ProjectRole> createProjectRole(ICause cause, String name, List<ProjectPermission> permissions);

}
