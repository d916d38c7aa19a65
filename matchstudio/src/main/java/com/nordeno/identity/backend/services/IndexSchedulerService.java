/*
 * Manages the single update scheduler an index can have: it creates, changes, reads and deletes
 * scheduler records and keeps the linked index record in step. Creating or changing a scheduler
 * saves the record first, then writes its id and active flag onto the index, then registers or
 * cancels the job with the dynamic scheduler manager. Deleting cancels an active job, removes the
 * scheduler's alternate data index, deletes the record and clears the index's link. An index can
 * point to only one scheduler id, and updateSchedulerOnIndex rejects a second one.
 */
package com.nordeno.identity.backend.services;

import com.nordeno.identity.backend.components.DynamicSchedulerManager;
import com.nordeno.identity.backend.utils.CronUtils;
import com.nordeno.identity.common.beans.rest.IndexSchedulerRB;
import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityIngestException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexScheduler;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.entities.IndexEntity;
import com.nordeno.identity.data.entities.IndexSchedulerEntity;
import com.nordeno.identity.data.repositories.IndexEntityRepository;
import com.nordeno.identity.data.repositories.IndexSchedulerRepository;
import com.nordeno.identity.data.services.RepositoryService;

import jakarta.transaction.Transactional;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.modelmapper.ModelMapper;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class IndexSchedulerService {

    /**
     * The suffix that switches between an index's name and its alternate name.
     */
    private static final String ALT_SUFFIX = "-alt";

    private final ModelMapper modelMapper;
    private final IndexSchedulerRepository indexSchedulerRepository;
    private final RepositoryService repositoryService;
    private final DynamicSchedulerManager dynamicSchedulerManager;
    private final IndexEntityRepository indexEntityRepository;
    private final DataClientService dataClientService;

    public IndexSchedulerService(ModelMapper modelMapper, IndexSchedulerRepository indexSchedulerRepository,
                                 RepositoryService repositoryService, DynamicSchedulerManager dynamicSchedulerManager,
                                 IndexEntityRepository indexEntityRepository,
                                 DataClientService dataClientService) {
        this.modelMapper = modelMapper;
        this.indexSchedulerRepository = indexSchedulerRepository;
        this.repositoryService = repositoryService;
        this.dynamicSchedulerManager = dynamicSchedulerManager;
        this.indexEntityRepository = indexEntityRepository;
        this.dataClientService = dataClientService;
    }

    /**
     * Creates a new index scheduler.
     *
     * @param indexSchedulerRB The IndexSchedulerRB object containing the scheduler details.
     * @return The created IndexSchedulerRB object.
     * @throws IdentityInvalidRequestException If the request is invalid.
     */
    @Transactional
    public IndexSchedulerRB createIndexScheduler(final IndexSchedulerRB indexSchedulerRB)
            throws IdentityInvalidRequestException, IdentityIngestException {
        // The request is converted to the model first, so the cron check below applies to the
        // converted expression.
        final IndexScheduler indexScheduler = IndexSchedulerRB.fromIndexSchedulerRB(indexSchedulerRB);
        if (indexScheduler.getCronExpression() == null || indexScheduler.getCronExpression().isEmpty()) {
            throw new IdentityInvalidRequestException("Cron expression cannot be null or empty.");
        }

        final Index index = repositoryService.getIndexById(indexScheduler.getIndexId());
        // A scheduler needs a file URL on the index; without one the call is rejected before
        // anything is saved.
        if (index.getFileUrl() == null || index.getFileUrl().isEmpty()) {
            throw new IdentityInvalidRequestException("Index file URL cannot be null or empty to add a scheduler.");
        }
        try {
            // The first run time is computed from the cron expression. A new scheduler always
            // starts active with status WAIT.
            indexScheduler.setNextScheduledUpdate(CronUtils.getNextScheduledUpdate(indexScheduler.getCronExpression()));
            indexScheduler.setActive(true);
            indexScheduler.setLastJobStatus(IngestStatusEnum.WAIT);
            if (indexScheduler.getAlternateIndexName() == null || indexScheduler.getAlternateIndexName().isEmpty()) {
                final var elasticIndexName = index.getElasticIndexName();
                // The suffix toggles: "customers" becomes "customers-alt", and "customers-alt" has
                // its suffix removed and nothing added, giving "customers". This only applies when
                // the request gives no alternate name.
                final var alternateIndexName = StringUtils.removeEnd(elasticIndexName, ALT_SUFFIX) + (elasticIndexName.endsWith(ALT_SUFFIX) ? StringUtils.EMPTY : ALT_SUFFIX);
                indexScheduler.setAlternateIndexName(alternateIndexName);
            }

            var indexSchedulerEntity = modelMapper.map(indexScheduler, IndexSchedulerEntity.class);
            // The record is saved before the index is updated, because updateSchedulerOnIndex
            // needs the id the save assigns.
            indexSchedulerEntity = indexSchedulerRepository.save(indexSchedulerEntity);
            updateSchedulerOnIndex(indexSchedulerEntity);
            // The job is registered from the saved record, so it carries the stored id and next
            // run time.
            dynamicSchedulerManager.scheduleJob(modelMapper.map(indexSchedulerEntity, IndexScheduler.class));
            return IndexSchedulerRB.fromIndexScheduler(modelMapper.map(indexSchedulerEntity, IndexScheduler.class));
        } catch (IdentityException e) {
            // An IdentityException raised in this block is rethrown with this message, whatever
            // step raised it.
            throw new IdentityInvalidRequestException("Failed to create Index Scheduler, index does not exist");
        }
    }

    /**
     * Updates an existing index scheduler.
     *
     * @param indexId        The ID of the index.
     * @param indexSchedulerRB The IndexSchedulerRB object containing the updated scheduler details.
     * @return The updated IndexSchedulerRB object.
     * @throws IdentityException If the scheduler cannot be set on the index.
     */
    @Transactional
    public IndexSchedulerRB updateIndexScheduler(final Long indexId, final IndexSchedulerRB indexSchedulerRB) throws IdentityException {
        // A missing scheduler is reported as not found.
        final IndexSchedulerEntity existingIndexScheduler = indexSchedulerRepository.findByIndexId(indexId);
        if (existingIndexScheduler == null) {
            throw new IdentityInvalidRequestException("Index Scheduler not found for index ID: " + indexId);
        }

        // The cron expression is changed only when the request gives one that differs from the
        // stored one; only then is the next run time recomputed.
        if (indexSchedulerRB.getCronValue() != null) {
            final IndexScheduler indexScheduler = IndexSchedulerRB.fromIndexSchedulerRB(indexSchedulerRB);
            if (!existingIndexScheduler.getCronExpression().equals(indexScheduler.getCronExpression())) {
                existingIndexScheduler.setCronExpression(indexScheduler.getCronExpression());
                existingIndexScheduler.setNextScheduledUpdate(CronUtils.getNextScheduledUpdate(indexScheduler.getCronExpression()));
            }
        }
        // The active flag, and with it the index's updateScheduled flag, change only when the
        // request sets it to a different value.
        if (indexSchedulerRB.getActive() != null && existingIndexScheduler.getActive() != indexSchedulerRB.getActive()) {
            existingIndexScheduler.setActive(indexSchedulerRB.getActive());
            updateSchedulerOnIndex(existingIndexScheduler);
        }

        // An empty or null alternate name in the request keeps the stored one.
        if (!StringUtils.isEmpty(indexSchedulerRB.getAlternateIndexName())) {
            existingIndexScheduler.setAlternateIndexName(indexSchedulerRB.getAlternateIndexName());
        }

        final IndexSchedulerEntity updatedScheduler = indexSchedulerRepository.save(modelMapper.map(existingIndexScheduler, IndexSchedulerEntity.class));
        // An active scheduler is registered again so a new cron expression takes effect; an
        // inactive one has its job cancelled.
        if (updatedScheduler.getActive()) {
            dynamicSchedulerManager.scheduleJob(modelMapper.map(updatedScheduler, IndexScheduler.class));
        } else {
            dynamicSchedulerManager.cancelJob(updatedScheduler.getId());
        }

        return IndexSchedulerRB.fromIndexScheduler(modelMapper.map(updatedScheduler, IndexScheduler.class));
    }

    /**
     * Retrieves the index scheduler of an index.
     *
     * @param indexId The ID of the index.
     * @return The IndexSchedulerRB object containing the scheduler details.
     * @throws IdentityInvalidRequestException If the index or its scheduler is not found.
     */
    public IndexSchedulerRB getIndexScheduler(final Long indexId) {
        // A missing index and a missing scheduler give different messages, so the index is checked
        // first.
        if (!repositoryService.checkIndexExistsById(indexId)) {
            throw new IdentityInvalidRequestException("Index does not exist with ID: " + indexId);
        }
        IndexScheduler indexScheduler;
        try {
            // A null repository result makes ModelMapper throw IllegalArgumentException, which is
            // reported as a missing scheduler.
            indexScheduler = modelMapper.map(indexSchedulerRepository.findByIndexId(indexId), IndexScheduler.class);
        } catch (IllegalArgumentException e) {
            throw new IdentityInvalidRequestException("Index Scheduler not found for index ID: " + indexId);
        }

        return IndexSchedulerRB.fromIndexScheduler(indexScheduler);
    }

    /**
     * Deletes the index scheduler of an index.
     *
     * @param indexId The ID of the index.
     * @throws IdentityException If the index scheduler is not found or if there is an error during deletion.
     */
    public void deleteIndexScheduler(final Long indexId) throws IdentityException, IOException {
        final IndexSchedulerEntity indexSchedulerEntity = indexSchedulerRepository.findByIndexId(indexId);
        if (indexSchedulerEntity == null) {
            throw new IdentityInvalidRequestException("Index Scheduler not found for index ID: " + indexId);
        }
        // The job is cancelled first so it cannot run against the alternate index while that index
        // is being removed.
        if (indexSchedulerEntity.getActive()) {
            dynamicSchedulerManager.cancelJob(indexSchedulerEntity.getId());
        }
        // This must run before the record is deleted, because it looks the scheduler up by id to
        // find the alternate index name.
        deleteAlternateIndexInElasticsearch(indexSchedulerEntity.getId());
        indexSchedulerRepository.delete(indexSchedulerEntity);
        // The index is reloaded and its scheduler link cleared, so a new scheduler can be attached
        // later.
        final Index index = repositoryService.getIndexById(indexId);
        index.setSchedulerId(null);
        index.setUpdateScheduled(false);
        indexEntityRepository.save(modelMapper.map(index, IndexEntity.class));
    }

    /**
     * Links the scheduler to its index and copies its active flag into updateScheduled. Calling it
     * again with the same scheduler is allowed, so an update that toggles the active flag passes
     * the check.
     */
    void updateSchedulerOnIndex(IndexSchedulerEntity indexScheduler) throws IdentityException {
        final Index index = repositoryService.getIndexById(indexScheduler.getIndexId());
        if (index.getSchedulerId() != null && !index.getSchedulerId().equals(indexScheduler.getId())) {
            throw new IdentityInvalidRequestException("Index is already scheduled with a different scheduler ID.");
        }
        index.setSchedulerId(indexScheduler.getId());
        index.setUpdateScheduled(indexScheduler.getActive());
        indexEntityRepository.save(modelMapper.map(index, IndexEntity.class));
    }

    void deleteAlternateIndexInElasticsearch(Long schedulerId) throws IdentityException, IOException {
        // The chain scheduler, then index, then server gives the data store that holds the
        // alternate index.
        final IndexScheduler indexScheduler = repositoryService.getIndexSchedulerById(schedulerId);
        if (indexScheduler == null) {
            throw new IdentityException("Index scheduler not found for ID: " + schedulerId);
        }
        final Index index = repositoryService.getIndexById(indexScheduler.getIndexId());
        final Server server = repositoryService.getServerById(index.getServerId());
        repositoryService.deleteDataClientIndex(dataClientService, server, indexScheduler.getAlternateIndexName());
    }
}
