/*
 * Fetches one page of projects whose ids are in the given list, paged by the Pageable.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import java.util.List;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IRawProjectSearchService {

    Page<Project> findAllById(List<String> ids, Pageable pageable);

}
