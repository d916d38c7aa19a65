/*
 * Spring Data repository for batch search jobs. Derived queries list jobs by index or by match
 * configuration and count them per configuration, and a bulk JPQL update writes the progress
 * counters straight to the table.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.BatchSearchJobEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface BatchSearchJobRepository extends CrudRepository<BatchSearchJobEntity, Long>
{
    List<BatchSearchJobEntity> getAllByIndexId(Long indexId);

    List<BatchSearchJobEntity> getAllByMatchConfigurationId(Long matchConfigurationId);

    /**
     * The derived count returns zero, not null, when no job belongs to the configuration.
     */
    Long countByMatchConfigurationId(Long matchConfigurationId);

    /**
     * This runs as a bulk statement in its own transaction and skips entity state, so an entity
     * already loaded in the persistence context keeps its old counters until it is reloaded.
     */
    @Modifying
    @Transactional
    @Query("update BatchSearchJobEntity e set e.recordsProcessed=:recordsProcessed, e.totalRecords=:totalRecords where e.id=:id")
    void updateRecordsById(@Param("recordsProcessed") int recordsProcessed,
                           @Param("totalRecords") int totalRecords,
                           @Param("id") Long id);
}
