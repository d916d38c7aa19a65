/*
 * Declares the deletion of project ownership for one project, given as an AggregateReference
 * holding its String id; the cause travels with the request and the result carries no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Service of the authorization bounded context.
 */
public interface IProjectOwnershipDeletionService {

    IResult<Void> deleteProjectOwnershipByProjectId(ICause cause, AggregateReference<Project, String> project);

}
