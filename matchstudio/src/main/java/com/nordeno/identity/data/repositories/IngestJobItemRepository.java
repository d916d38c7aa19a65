/*
 * Spring Data repository for ingest job items. It counts, lists and deletes them by job, index,
 * server or project, filters them on the evaluate flag, and writes progress counters with a bulk
 * update.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.data.entities.IngestJobItemEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface IngestJobItemRepository extends CrudRepository<IngestJobItemEntity, Long>
{
    /**
     * Counts items in the given status across every job.
     */
    public long countByStatus(IngestStatusEnum status);

    public long countByIndexId(Long indexId);

    List<IngestJobItemEntity> findAllByJobId(String jobId);

    List<IngestJobItemEntity> findAllByJobIdAndStatus(String jobId, IngestStatusEnum status);

    /**
     * The IsFalse and IsTrue forms match only false or true, so an item whose flag is null appears
     * in neither list.
     */
    List<IngestJobItemEntity> findAllByIsEvaluateIsFalse();

    List<IngestJobItemEntity> findAllByIsEvaluateIsTrue();

    /**
     * Unlike the two methods above, this one takes the flag as a parameter and also limits the
     * result to one project.
     */
    List<IngestJobItemEntity> findAllByProjectIdAndIsEvaluate(Long projectId, boolean isEvaluate);

    List<IngestJobItemEntity> findAllByIndexId(Long id);

    List<IngestJobItemEntity> findAllByServerId(Long serverId);

    List<IngestJobItemEntity> findAllByProjectId(Long projectId);

    /**
     * Each derived delete removes matching entities one by one and needs a transaction supplied by
     * the caller.
     */
    void deleteAllByJobId(String jobId);

    void deleteAllByIndexId(Long indexId);

    void deleteAllByServerId(Long id);

    void deleteAllByProjectId(Long projectId);

    /**
     * For example, passing server 3, file "a.csv" and false counts the non-evaluation items
     * already ingested from that file on server 3.
     */
    int countByServerIdAndFileNameAndIsEvaluate(Long serverId, String name, boolean isEvaluate);
    
    /**
     * The bulk update skips the persistence context, so managed entities keep their old counters
     * until they are reloaded.
     */
    @Modifying
    @Transactional
    @Query("update IngestJobItemEntity e set e.recordsProcessed=:recordsProcessed, e.totalRecords=:totalRecords"
            + " where e.id=:id")
    void updateRecordsById(@Param("recordsProcessed") int recordsProcessed,
                           @Param("totalRecords") int totalRecords,
                           @Param("id") Long id);
}
