// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.project.repositories;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

/**
 * Stores the projects.
 */
@Repository
public interface IProjectRepository extends ListPagingAndSortingRepository<Project, String>, ListCrudRepository<Project, String> {
}
