/*
 * Declares a single operation that creates or amends a project revision for a project id, instant
 * and commit message, reporting the result through IResult.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

import java.time.Instant;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

public interface IProjectRevisionCreationService {

	IResult<ProjectRevision> createOrAmendProjectRevision(ICause cause, Instant timestamp, String projectId,
			String commitMessage);

}
