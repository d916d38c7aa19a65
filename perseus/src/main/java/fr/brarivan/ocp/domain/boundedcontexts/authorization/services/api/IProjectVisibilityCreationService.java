/*
 * Creates the visibility record for the given id with its private flag, under a given cause, and
 * returns it in an IResult.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectVisibility;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The {@link ProjectVisibility} creation service.
 *
 *
 */
public interface IProjectVisibilityCreationService {

    IResult<ProjectVisibility> createProjectVisibility(ICause cause, String id, boolean isPrivate);

}
