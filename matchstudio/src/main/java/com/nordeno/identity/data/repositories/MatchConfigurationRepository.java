/*
 * Spring Data repository for match configurations. It lists them, looks them up by parameter
 * universe within a project, checks that names are unique per project, and deletes them by server
 * or project.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.MatchConfigurationEntity;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface MatchConfigurationRepository extends CrudRepository<MatchConfigurationEntity, Long>
{
    /**
     * Narrows the inherited Iterable to a List so callers can index into the result or stream it
     * directly.
     */
    @Override
    List<MatchConfigurationEntity> findAll();

    List<MatchConfigurationEntity> findAllByServerId(Long serverId);

    List<MatchConfigurationEntity> findAllByProjectId(Long projectId);

    /**
     * Returns null when the project has no configuration with this parameter universe name.
     */
    MatchConfigurationEntity findByParameterUniverseNameAndProjectId(String name, Long projectId);

    boolean existsByMatchConfigurationNameAndProjectId(String matchConfigurationName, Long projectId);

    boolean existsByParameterUniverseNameAndProjectId(String parameterUniverseName, Long projectId);
    
    /**
     * These take a primitive long, so a null id fails before any query runs.
     */
    void deleteAllByServerId(long serverId);

    void deleteAllByProjectId(long projectId);
}
