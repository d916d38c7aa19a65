// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.project.services.api;

import java.util.List;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Creates projects.
 */
public interface IProjectCreationService {

    IResult<Project> createProject(ICause cause, String name, List<String> natures);
}
