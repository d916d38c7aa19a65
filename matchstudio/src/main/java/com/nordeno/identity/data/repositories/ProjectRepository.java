/*
 * Spring Data repository for projects. It lists projects, finds the locked sample project, and
 * checks whether a title is already used by another project.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.ProjectEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

public interface ProjectRepository extends CrudRepository<ProjectEntity, Long>
{
    @Override
    List<ProjectEntity> findAll();

    List<ProjectEntity> getAllByServerId(Long serverId);

    /**
     * Returns an empty Optional if no project is locked. Nothing here fixes which locked project
     * comes first.
     */
    Optional<ProjectEntity> findFirstByIsLockedTrue();

    /**
     * The sample project is simply the first locked project.
     */
    default Optional<ProjectEntity> findSampleProject()
    {
        return findFirstByIsLockedTrue();
    }

    /**
     * Excludes the project with the given id, so renaming a project to its own title does not
     * count as a duplicate.
     */
    boolean existsByTitleAndIdNot(String title, Long id);
}
