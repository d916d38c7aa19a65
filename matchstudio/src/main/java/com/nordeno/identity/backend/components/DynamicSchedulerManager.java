/*
 * Runs index updates for each IndexScheduler on its cron schedule, keyed by scheduler id.
 * scheduleJob replaces any job already held for the id, parses the cron and registers a trigger
 * with the injected TaskScheduler. Each firing only hands the update to a single-thread executor
 * kept for that id, and the runningSchedulers set makes any firing that overlaps a pending update
 * skip. cancelJob stops both the trigger and the executor, and shutdown stops all executors when
 * the bean is destroyed. IndexService is fetched through an ObjectProvider each time an update
 * runs.
 */
package com.nordeno.identity.backend.components;

import com.nordeno.identity.backend.services.IndexService;
import com.nordeno.identity.common.model.IndexScheduler;

import jakarta.annotation.PreDestroy;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DynamicSchedulerManager {

    private final TaskScheduler taskScheduler;
    private final ObjectProvider<IndexService> indexServiceProvider;

    /**
     * Holds the live trigger for each scheduler id; cancelJob removes and cancels it.
     */
    private final Map<Long, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();
    private final Map<Long, ExecutorService> schedulerExecutors = new ConcurrentHashMap<>();
    /**
     * Holds the ids whose update is queued or running. A firing adds the id, and the id is removed
     * when the update ends or its submission is rejected.
     */
    private final Set<Long> runningSchedulers = ConcurrentHashMap.newKeySet();

    @Autowired
    public DynamicSchedulerManager(
            @Qualifier("indexUpdateScheduler") final TaskScheduler taskScheduler,
            final ObjectProvider<IndexService> indexServiceProvider) {
        this.taskScheduler = taskScheduler;
        this.indexServiceProvider = indexServiceProvider;
    }

    public void scheduleJob(final IndexScheduler scheduler) {
        // Cancelling first makes a repeat call replace the job. It also means an invalid cron
        // below leaves the id with no job at all.
        cancelJob(scheduler.getId());

        final CronExpression cron;
        try {
            cron = CronExpression.parse(scheduler.getCronExpression());
        } catch (final IllegalArgumentException e) {
            log.error(
                    "Invalid cron expression [{}] for scheduler ID {}: {}",
                    scheduler.getCronExpression(),
                    scheduler.getId(),
                    e.getMessage(),
                    e);
            return; // Don't schedule the job
        }

        // The executor is taken once here, so a trigger that fires after the job is cancelled
        // cannot create a new one.
        final ExecutorService executor = getExecutor(scheduler.getId());

        final Runnable cronTask = () -> {
            // add returns false when the id is already present, so a firing that arrives while the
            // last update is still queued or running is dropped, not queued.
            if (!runningSchedulers.add(scheduler.getId())) {
                log.info("Previous job still running for scheduler {}. Skipping this trigger.", scheduler.getId());
                return;
            }

            try {
                executor.submit(() -> {
                    log.info("Running scheduled index update for scheduler ID {}", scheduler.getId());
                    try {
                        final IndexService indexService = indexServiceProvider.getObject();
                        indexService.runIndexUpdate(scheduler.getId());
                    } catch (final RuntimeException e) {
                        log.error("Scheduled index update failed for scheduler ID {}", scheduler.getId(), e);
                    } finally {
                        runningSchedulers.remove(scheduler.getId());
                    }
                });
            } catch (final RejectedExecutionException e) {
                runningSchedulers.remove(scheduler.getId());
                log.info("Executor for scheduler ID {} is shut down. Skipping this trigger.", scheduler.getId());
            }
        };

        final ScheduledFuture<?> future = taskScheduler.schedule(
                cronTask,
                triggerContext -> {
                    // The first firing is timed from now and later ones from the last actual run,
                    // converted to the system zone. Returning null when the cron has no later time
                    // ends the schedule.
                    final ZonedDateTime lastExecution = triggerContext.lastActualExecution() == null
                            ? ZonedDateTime.now()
                            : ZonedDateTime.ofInstant(triggerContext.lastActualExecution(), ZoneId.systemDefault());

                    final ZonedDateTime nextExecution = cron.next(lastExecution);
                    return nextExecution == null
                            ? null
                            : Date.from(nextExecution.toInstant()).toInstant();
                });

        if (future != null) {
            scheduledTasks.put(scheduler.getId(), future);
            log.info(
                    "Job scheduled for scheduler ID {} with cron '{}'. Total scheduled jobs: {}",
                    scheduler.getId(),
                    scheduler.getCronExpression(),
                    scheduledTasks.keySet());
        } else {
            log.warn("ScheduledFuture was null for scheduler ID {}, job not scheduled", scheduler.getId());
        }
    }

    /**
     * Only logs for an id with no job. cancel(false) lets a trigger already in progress finish,
     * while shutdownNow interrupts a running update and makes later submissions throw
     * RejectedExecutionException.
     */
    public void cancelJob(final Long schedulerId) {
        final ScheduledFuture<?> future = scheduledTasks.remove(schedulerId);
        if (future != null) {
            future.cancel(false);
        }

        final ExecutorService executor = schedulerExecutors.remove(schedulerId);
        if (executor != null) {
            executor.shutdownNow();
        }

        log.info(
                "Job cancelled for scheduler ID {}. Total scheduled jobs: {}", schedulerId, scheduledTasks.keySet());
    }

    private ExecutorService getExecutor(final Long schedulerId) {
        // Keeps one single-thread executor per id, so updates for the same scheduler run one at a
        // time. The threads are named Scheduler-<id> and run as daemons, so they do not keep the
        // JVM alive.
        return schedulerExecutors.computeIfAbsent(schedulerId, id -> Executors.newSingleThreadExecutor(r -> {
            final Thread t = new Thread(r);
            t.setName("Scheduler-" + id);
            t.setDaemon(true);
            return t;
        }));
    }

    public void rescheduleAll(final List<IndexScheduler> schedulers) {
        schedulers.forEach(this::scheduleJob);
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts running updates and stops every executor, so any firing after this takes the
        // rejected path.
        schedulerExecutors.values().forEach(ExecutorService::shutdownNow);
        schedulerExecutors.clear();
        runningSchedulers.clear();
    }
}
