/*
 * Declares removal of project revisions, either one by UUID or all for a project reference. Each
 * call reports its outcome as an IResult carrying no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

public interface IProjectRevisionDeletionService {

	IResult<Void> deleteProjectRevision(ICause cause, UUID id);

	IResult<Void> deleteProjectRevisionsByProjectId(ICause cause, AggregateReference<Project, String> project);
}
