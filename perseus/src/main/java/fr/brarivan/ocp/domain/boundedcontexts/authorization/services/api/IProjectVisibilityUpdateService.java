/*
 * Sets a project's private flag under a given cause; the returned IResult holds no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The {@link ProjectVisibility} edit service.
 *
 *
 */
public interface IProjectVisibilityUpdateService {

    IResult<Void> editProjectVisibility(ICause cause, String projectId, boolean isPrivate);
}
