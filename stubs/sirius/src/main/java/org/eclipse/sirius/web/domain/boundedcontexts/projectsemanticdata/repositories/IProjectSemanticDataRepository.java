// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.repositories;

import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Stores the links between projects and their semantic data.
 */
@Repository
public interface IProjectSemanticDataRepository extends ListCrudRepository<ProjectSemanticData, UUID> {

    @Query("SELECT * FROM project_semantic_data WHERE semantic_data_id = :semanticDataId")
    Optional<ProjectSemanticData> findBySemanticDataId(UUID semanticDataId);

    @Query("SELECT * FROM project_semantic_data WHERE project_id = :projectId ORDER BY created_on LIMIT 1")
    Optional<ProjectSemanticData> findByProjectId(String projectId);
}
