/*
 * Defines three thread pools. One is a polling scheduler, and one runs the @Scheduled methods,
 * which the nested configurer wires to the bean named indexUpdateScheduler. The third is the
 * executor behind @Async("taskExecutor"). The index scheduler and the executor share one size
 * setting.
 */
package com.nordeno.identity.backend.configs;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
public class SchedulerConfig {

  /**
   * Both sizes default to 4; scheduled-pool-size also sets the async executor's core size.
   */
  @Value("${rms-scheduler.polling-pool-size:4}")
  private int pollingPoolSize;
  @Value("${rms-scheduler.scheduled-pool-size:4}")
  private int schedulerPoolSize;

  /**
   * Create a bean for the Rms Polling Scheduler.
   *
   * @return TaskScheduler
   */
  @Bean(name = "pollingTaskScheduler")
  public TaskScheduler pollingTaskScheduler() {
    var scheduler = new ThreadPoolTaskScheduler();
    scheduler.setPoolSize(pollingPoolSize);
    scheduler.setThreadNamePrefix("PollingScheduler-");
    // initialize() creates the underlying thread pool when the bean is built.
    scheduler.initialize();

    return scheduler;
  }

  /**
   * Create a bean for the @Scheduled task annotations.
   *
   * @return TaskScheduler
   */
  @Bean(name = "indexUpdateScheduler")
  public TaskScheduler scheduledAnnotationScheduler() {

    var scheduler = new ThreadPoolTaskScheduler();
    scheduler.setPoolSize(schedulerPoolSize);
    scheduler.setThreadNamePrefix("IndexScheduler-");
    scheduler.initialize();

    return scheduler;
  }

  /**
   * Create the executor the @Async("taskExecutor") jobs (ingest, batch search, accuracy
   * evaluation) run on.
   *
   * @return TaskExecutor
   */
  @Bean(name = "taskExecutor")
  public TaskExecutor taskExecutor() {
    var executor = new ThreadPoolTaskExecutor();
    // Only the core size is set, so the library's unbounded default queue applies; tasks beyond
    // the core size, 4 by default, wait in the queue instead of adding threads.
    executor.setCorePoolSize(schedulerPoolSize);
    executor.setThreadNamePrefix("AsyncTask-");
    executor.initialize();

    return executor;
  }

  @Configuration
  @EnableScheduling
  public static class SchedulingConfig implements SchedulingConfigurer {
    @Autowired
    @Qualifier(value = "indexUpdateScheduler")
    private TaskScheduler scheduledAnnotationScheduler;

    @Override
    public void configureTasks(final ScheduledTaskRegistrar taskRegistrar) {
      // Several TaskScheduler beans exist, so the qualifier picks the index pool; without this
      // line @Scheduled methods would not run on it.
      taskRegistrar.setTaskScheduler(scheduledAnnotationScheduler);
    }
  }
}
