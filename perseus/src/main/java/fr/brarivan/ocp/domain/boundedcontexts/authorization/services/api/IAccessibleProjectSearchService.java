/*
 * Declares project lookups: existsById answers for one String project id, and findAll returns
 * projects as references that hold only their ids.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import java.util.List;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Service of the authorization bounded context.
 */
public interface IAccessibleProjectSearchService {

    boolean existsById(String projectId);

    List<AggregateReference<Project, String>> findAll();

}
