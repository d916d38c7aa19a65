/*
 * Runs one record of a batch search job against an index through BatchSearchIndexAction and
 * returns a BatchSearchResult tagged with the job id and record id. On success, scores, top result
 * and counts are copied from the response. An IOException or runtime failure is not propagated; it
 * becomes a result that carries the error message and an empty score map. On both paths the
 * finally block uses up one search from the usage service, if one is present, and writes the job's
 * progress under a lock on the counter passed in.
 */
package com.nordeno.identity.backend.callables;

import com.nordeno.identity.backend.services.UsageService;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.BatchSearchJob;
import com.nordeno.identity.common.model.BatchSearchRecord;
import com.nordeno.identity.common.model.BatchSearchResult;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.search.BatchSearchIndexAction;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * Perform the action of batch searching.
 */
@Slf4j
public class BatchSearchTask implements Callable<BatchSearchResult> {

    /**
     * BatchSearch Record.
     */
    private final BatchSearchRecord batchSearchRecord;
    /**
     * Record Id.
     */
    private final Long recordId;
    /**
     * Total Batch SearchFile Size.
     */
    private final Long fileSize;
    /**
     * Universe paramater.
     */
    private final String universe;
    /**
     * Query index.
     */
    private final Index index;
    /**
     * BatchSearch Job entity.
     */
    private final BatchSearchJob batchSearchJob;
    /**
     * Total records processed.
     */
    private final AtomicInteger count;
    /**
     * Data Client Service mapping.
     */
    private final DataClientService dataClientService;
    /**
     * Repository Service mapping.
     */
    private final RepositoryService repositoryService;
    /**
     * Usage Service mapping.
     */
    private final UsageService usageService;

    /**
     * Server that BatchSearchIndexAction.submit sends this record's query to.
     */
    private final Server server;

    /**
     * count is passed in from outside and is the shared progress counter; usageService may be
     * null, in which case no search is consumed.
     */
    public BatchSearchTask(final BatchSearchRecord batchSearchRecord, final Long recordId, final Long fileSize, final String universe, final Index index, final BatchSearchJob batchSearchJob, final AtomicInteger count, final DataClientService dataClientService, final RepositoryService repositoryService, final UsageService usageService, final Server server) {
        this.batchSearchRecord = batchSearchRecord;
        this.recordId = recordId;
        this.fileSize = fileSize;
        this.universe = universe;
        this.index = index;
        this.batchSearchJob = batchSearchJob;
        this.count = count;
        this.dataClientService = dataClientService;
        this.repositoryService = repositoryService;
        this.usageService = usageService;
        this.server = server;
    }

    @Override
    public BatchSearchResult call() {
        // Built before the try so that both the success and error paths return a result with the
        // job and record ids set.
        BatchSearchResult batchSearchResult = BatchSearchResult.builder()
                .batchSearchJobId(batchSearchJob.getId())
                .recordId(recordId)
                .build();

        try {
            BatchSearchIndexAction response = BatchSearchIndexAction.submit(dataClientService, server,
                    batchSearchJob, batchSearchRecord, index, universe);
            batchSearchResult.setIndexDocAndScores(response.getDocIdAndScore());
            batchSearchResult.setTopResult(response.getTopResult());
            batchSearchResult.setMatchCount(response.getMatchCount());
            batchSearchResult.setDisplayCount(response.getDisplayCount());
            batchSearchResult.setTopScore(response.getTopScore());
        } catch (IOException | RuntimeException exception) {
            log.info("Exception in batch search task", exception);
            // The message of the underlying cause is preferred, and it may be null.
            Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
            String stacktrace = cause.getMessage();
            batchSearchResult.setErrorMessage(stacktrace);
            // An empty map rather than null, so callers can read scores on failed records.
            batchSearchResult.setIndexDocAndScores(new HashMap<>());
            return batchSearchResult;
        } finally {
            // A failure to consume a search is only logged and does not change the returned
            // result.
            if (usageService != null) {
                try {
                    usageService.consumeSearch();
                } catch (IdentityException e) {
                    log.error("Failed to consume search", e);
                }
            }
            // Math.toIntExact throws ArithmeticException if fileSize is beyond int range; thrown
            // from finally, it replaces the normal return.
            batchSearchJob.setTotalRecords(Math.toIntExact(fileSize));
            // The counter starts at 1, so the stored progress includes this record. Tasks of the
            // job write it one at a time so the stored value never goes backwards.
            synchronized (count) {
                // getAndIncrement stores the value before incrementing; for example, with the
                // counter at 5 this record saves 5 and leaves 6 for the next task.
                batchSearchJob.setRecordsProcessed(count.getAndIncrement());
                // Reading back from batchSearchJob inside the lock keeps the stored progress and
                // total together with the value just set.
                repositoryService.updateBatchSearchRecordsById(batchSearchJob.getRecordsProcessed(), batchSearchJob.getTotalRecords(), batchSearchJob.getId());
            }
        }

        // Reached only on success; the error path has already returned its own result.
        return batchSearchResult;
    }
}
