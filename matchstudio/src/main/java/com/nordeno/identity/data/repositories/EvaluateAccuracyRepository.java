/*
 * Spring Data repository for accuracy evaluation records, queried by file, server, project or
 * match configuration. It counts and deletes records per file or configuration and writes progress
 * counters through a bulk update.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.EvaluateAccuracyEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface EvaluateAccuracyRepository extends CrudRepository<EvaluateAccuracyEntity, Long>
{
    /**
     * The second parameter binds by position to the ConfigurationId property, whatever its Java
     * name.
     */
    int countAllByFileIdAndConfigurationId(Long fileId, Long matchConfigurationId);
    
    int countAllByProjectIdAndFileIdAndConfigurationId(Long projectId, Long fileId, Long matchConfigurationId);
    
    List<EvaluateAccuracyEntity> findAllByFileId(Long fileId);
    
    List<EvaluateAccuracyEntity> findAllByServerId(Long serverId);
    
    List<EvaluateAccuracyEntity> findAllByProjectId(Long projectId);
    
    List<EvaluateAccuracyEntity> findAllByConfigurationId(Long configurationId);

    /**
     * These counts return long, while the combined counts above return int.
     */
    long countAllByFileId(Long fileId);

    long countAllByConfigurationId(Long configurationId);

    /**
     * A derived delete loads each matching entity and removes it one at a time. This interface
     * declares no transaction for it, so the caller must provide one.
     */
    void deleteAllByFileId(Long fileId);
    
    void deleteAllByConfigurationId(Long configurationId);
    
    /**
     * The update skips the persistence context, so loaded entities keep stale counters until they
     * are refreshed.
     */
    @Modifying
    @Transactional
    @Query("update EvaluateAccuracyEntity e set e.recordsProcessed=:recordsProcessed, e.totalRecords=:totalRecords"
            + " where e.id=:id")
    void updateRecordsById(@Param("recordsProcessed") int recordsProcessed,
                           @Param("totalRecords") int totalRecords,
                           @Param("id") Long id);
}
