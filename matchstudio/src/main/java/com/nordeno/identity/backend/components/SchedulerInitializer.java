/*
 * At startup, loads every active index scheduler from the repository, maps each one to an
 * IndexScheduler model and hands the list to DynamicSchedulerManager to be scheduled.
 */
package com.nordeno.identity.backend.components;

import com.nordeno.identity.common.model.IndexScheduler;
import com.nordeno.identity.data.repositories.IndexSchedulerRepository;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.modelmapper.ModelMapper;
import org.springframework.stereotype.Component;

@Component
public class SchedulerInitializer {

    private static final ModelMapper MODEL_MAPPER = new ModelMapper();

    private final IndexSchedulerRepository schedulerRepository;
    private final DynamicSchedulerManager dynamicSchedulerManager;

    public SchedulerInitializer(IndexSchedulerRepository schedulerRepository, DynamicSchedulerManager dynamicSchedulerManager) {
        this.schedulerRepository = schedulerRepository;
        this.dynamicSchedulerManager = dynamicSchedulerManager;
    }

    @PostConstruct
    public void init() {
        // Runs once after construction; scheduleJob logs and skips a scheduler with an invalid
        // cron expression rather than throwing, so one bad cron does not stop the others.
        List<IndexScheduler> activeIndices = schedulerRepository.findAllByActiveTrue()
                .stream()
                .map(i -> MODEL_MAPPER.map(i, IndexScheduler.class))
                .toList();
        dynamicSchedulerManager.rescheduleAll(activeIndices);
    }
}
