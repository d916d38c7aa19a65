/*
 * Creates the ownership record that ties a project id to an owner UUID, with the triggering cause
 * passed along, and returns it in an IResult.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The {@link ProjectOwnership} creation service.
 * 
 *
 */
public interface IProjectOwnershipCreationService {

    IResult<ProjectOwnership> createProjectOwnership(ICause cause, String projectId, UUID ownerId);

}
