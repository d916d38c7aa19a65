/*
 * Spring Data repository for indexes. It checks for existing Elasticsearch index names, lists
 * indexes by server, project or match configuration, and counts them per server.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.IndexEntity;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface IndexEntityRepository extends CrudRepository<IndexEntity, Long>
{
    /**
     * Matches the name across all servers, while the next method limits the check to one server.
     */
    boolean existsByElasticIndexName(String indexName);

    boolean existsByElasticIndexNameAndServerId(String indexName, Long serverId);

    /**
     * Redeclares the inherited existence check by id without changing what it does.
     */
    @Override
    boolean existsById(Long id);
    
    List<IndexEntity> getAllByServerId(Long serverId);

    List<IndexEntity> getAllByProjectId(Long projectId);

    List<IndexEntity> getAllByMatchConfigurationId(Long matchConfigurationId);

    int countByServerId(Long serverId);
}
