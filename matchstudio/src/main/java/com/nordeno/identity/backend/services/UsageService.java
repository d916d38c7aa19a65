/*
 * Tracks two quotas, searches left today and index slots left, and pushes a usage snapshot to
 * every registered server-sent-event listener when either changes. Listeners live in a shared map
 * that is locked on itself, and each emitter's completion, timeout and error callbacks remove it
 * from that map. consumeSearch lowers the search count and defers saving the encrypted count and
 * broadcasting, restarting the wait on each new search so that a burst gives one write. A daily
 * cron job refills searches in limited mode and saves both date and count, while initSearchLimit
 * overwrites the date and count set by the constructor.
 */
package com.nordeno.identity.backend.services;

import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.common.beans.rest.UsageDataRB;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.data.repositories.IndexEntityRepository;
import com.nordeno.identity.data.services.RepositoryService;
import com.nordeno.identity.data.utilities.EncryptionUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
@Slf4j
@EnableScheduling
public class UsageService {
    /**
     * Wait before a deferred save runs; also the amount added to consecutiveDelay for each
     * cancelled pending save.
     */
    private static final int CLIENT_DATABASE_SYNC_STAGGER_MS = 500;
    /**
     * When the accumulated postponement reaches this value, the save runs at once: 20
     * cancellations × 500 ms = 10000 ms.
     */
    private static final int FORCE_SYNC_MS = 10000;

    /**
     * Maps each emitter to its client address; it is a plain HashMap, so every access synchronizes
     * on the map itself.
     */
    private final Map<SseEmitter, String> emitters;
    private LocalDate searchLimitDate;
    private final AtomicInteger searchesRemaining;
    private final AtomicInteger indicesRemaining;

    /**
     * The pending deferred save; it is read and replaced only while holding the lock on this,
     * together with consecutiveDelay.
     */
    private ScheduledFuture<?> staggeredTask;
    private final ScheduledExecutorService scheduler;
    private int consecutiveDelay;

    private final RepositoryService repositoryService;
    private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;

    public UsageService(RepositoryService repositoryService,
                        IndexEntityRepository indexEntityRepository,
                        MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) {
        this.repositoryService = repositoryService;
        this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
        emitters = new HashMap<>();
        searchLimitDate = LocalDate.now();
        searchesRemaining = new AtomicInteger(500);
        // Free index slots are 3 minus the stored index count, so 1 stored index gives 2 and 5
        // stored indices give -2.
        indicesRemaining = new AtomicInteger(3 - (int)indexEntityRepository.count());
        // With a single thread, deferred saves run one at a time.
        scheduler = Executors.newScheduledThreadPool(1);
        consecutiveDelay = 0;
    }

    public void initSearchLimit(LocalDate searchLimitDate, int remainingSearches) {
        this.searchLimitDate = searchLimitDate;
        searchesRemaining.set(remainingSearches);
    }

    public SseEmitter addListener(final String clientAddress) {
        // A Long.MAX_VALUE timeout keeps the stream open until the client or the server ends it.
        SseEmitter emitter = new SseEmitter(Long.MAX_VALUE);
        synchronized (emitters) {
            emitters.put(emitter, clientAddress);
        }
        emitter.onCompletion(() -> {
            log.info("Client disconnected from usage emitter");
            synchronized (emitters) {
                emitters.remove(emitter);
            }
        });
        emitter.onTimeout(() -> {
            synchronized (emitters) {
                emitters.remove(emitter);
            }
        });
        emitter.onError((e) -> {
            log.info("Client disconnected from usage emitter due to error {}", e.getMessage());
            synchronized (emitters) {
                emitters.remove(emitter);
            }
        });

        return emitter;
    }

    private void sendUsageStats() {
        synchronized (emitters) {
            // A fresh snapshot is built for each emitter; a failed send is logged and the
            // remaining emitters still receive data. The held lock blocks registration and removal
            // until the loop ends.
            emitters.forEach((emitter, clientAddress) -> {
                try {
                    UsageDataRB usageDataRB = getCurrentUsage();
                    emitter.send(SseEmitter.event().data(usageDataRB).build());
                } catch (Exception e) {
                    log.warn("Unexpected error when sending usage to client: {}", e.getMessage());
                }
            });
        }
    }

    public UsageDataRB getCurrentUsage() {
        return UsageDataRB.builder()
                .searchesRemaining(searchesRemaining.get())
                .indicesRemaining(indicesRemaining.get())
                .maxDailySearches(500)
                .maxIndices(3)
                .maxIndexRecords(10000)
                .minWindowSize(matchStudioGlobalConfiguration.isInLimitedMode() ? 25 : 1)
                .maxWindowSize(matchStudioGlobalConfiguration.isInLimitedMode() ? 100 : 10000).build();
    }

    public void decrementRemainingIndices() {
        // Index changes are broadcast at once but not persisted here.
        indicesRemaining.decrementAndGet();
        sendUsageStats();
    }

    public void incrementRemainingIndices() {
        indicesRemaining.incrementAndGet();
        sendUsageStats();
    }

    // Returns the number of remaining searches.
    public int consumeSearch() throws IdentityException {
        // If already 0, no need to trigger save / send.
        if (searchesRemaining.get() <= 0) {
            // An exhausted quota returns 0 without decrementing or scheduling a save.
            return 0;
        }

        int newValue = searchesRemaining.decrementAndGet();
        Runnable saveAndSendTask = () -> {
            try {
                // Reads the counter when the task runs, not newValue, so the latest count after a
                // burst is saved.
                repositoryService.updateDynamicConfigResponseEntity("limited_match_searches_remaining", EncryptionUtil.encrypt(Integer.toString(searchesRemaining.get())));
                sendUsageStats();
            } catch (Exception e) {
                log.error("Error synchronizing usage data with client and database", e);
            }
        };

        synchronized (this) {
            // Example: a search at t schedules a save for t+500; a search at t+100 cancels it,
            // adds 500 to consecutiveDelay and reschedules. A finished task is not cancelled, so
            // it is also counted, and consecutiveDelay resets only on a forced run.
            if (staggeredTask != null && !staggeredTask.isCancelled()) {
                staggeredTask.cancel(false);
                consecutiveDelay = consecutiveDelay + CLIENT_DATABASE_SYNC_STAGGER_MS;
            }

            if (consecutiveDelay >= FORCE_SYNC_MS) {
                // Reset delay tracking and run task immediately.
                consecutiveDelay = 0;
                // The forced save runs on the caller's thread while holding the lock; its own
                // catch keeps failures from reaching the caller.
                saveAndSendTask.run();
            }
            else {
                staggeredTask = scheduler.schedule(saveAndSendTask, CLIENT_DATABASE_SYNC_STAGGER_MS, TimeUnit.MILLISECONDS);
            }
        }

        // Returns the new count even though saving it may still be pending.
        return newValue;
    }

    // Run a scheduled task every day at 00:00:10 (10 seconds after midnight) to reset the search limit.
    @Scheduled(cron="10 0 0 * * *")
    public void resetSearchLimitAtMidnight() throws IdentityException {
        // Outside limited mode the counter is neither refilled nor saved.
        if (matchStudioGlobalConfiguration.isInLimitedMode()) {
            searchesRemaining.set(500);
            searchLimitDate = LocalDate.now();
            repositoryService.updateDynamicConfigResponseEntity("limited_match_searches_date", EncryptionUtil.encrypt(searchLimitDate.toString()));
            repositoryService.updateDynamicConfigResponseEntity("limited_match_searches_remaining", EncryptionUtil.encrypt(Integer.toString(searchesRemaining.get())));
            sendUsageStats();
        }
    }
}
