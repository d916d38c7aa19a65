/*
 * Finds the scheduler attached to an index and lists the schedulers whose active flag is true.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.IndexSchedulerEntity;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface IndexSchedulerRepository extends CrudRepository<IndexSchedulerEntity, Long>
{
    /**
     * Returns null when the index has no scheduler.
     */
    IndexSchedulerEntity findByIndexId(Long indexId);
    List<IndexSchedulerEntity> findAllByActiveTrue();
}
