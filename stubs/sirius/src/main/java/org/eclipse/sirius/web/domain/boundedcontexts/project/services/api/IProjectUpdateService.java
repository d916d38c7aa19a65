// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.project.services.api;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Changes projects.
 */
public interface IProjectUpdateService {

    IResult<Void> renameProject(ICause cause, String projectId, String newName);
}
