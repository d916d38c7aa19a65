/*
 * Reads Sirius Web Project rows, keyed by String ids, restricted to a given set of ids, either as
 * one page sorted by name or as a total count, so a caller can build paged results.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories;

import java.util.List;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IRawProjectRepository extends ListPagingAndSortingRepository<Project, String>, ListCrudRepository<Project, String> {


    /**
     * Sorts by name before skipping offset rows and taking at most limit, which keeps pages in a
     * fixed order; offset 20 and limit 10 give the 21st to 30th projects by name.
     */
    @Query("""
            SELECT * FROM project
            WHERE project.id IN (:projectIds)
            ORDER BY project.name ASC
            OFFSET :offset
            LIMIT :limit
        """)
    List<Project> findAllById(List<String> projectIds, long offset, int limit);

    /**
     * Uses the same id filter as the paged query but no paging, giving the total that goes with
     * each page.
     */
    @Query("""
            SELECT count(*) FROM project
            WHERE project.id IN (:projectIds)
        """)
    long countAllById(List<String> projectIds);

}
