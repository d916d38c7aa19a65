/*
 * Collects warnings for running jobs: jobs are registered under their input id, and each incoming
 * input warning event whose input id matches a registered job is appended to that job's warnings,
 * while events for unregistered inputs are dropped.
 */
package fr.brarivan.perseus.server.services.jobs;

import fr.brarivan.perseus.server.services.InputWarningEvent;
import fr.brarivan.perseus.server.services.api.jobs.IRunnableJob;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Listens to {@link InputWarningEvent} and store the registered jobs.
 *
 */
@Component
public class JobWarningEventListener implements ApplicationListener<InputWarningEvent> {
	
	/**
	 * A synchronized map, since registration and warning delivery may come from different threads.
	 */
	private final Map<UUID, IRunnableJob<?>> jobsByInput;
	
	public JobWarningEventListener() {
		this.jobsByInput = Collections.synchronizedMap(new HashMap<>());
	}
	
	/**
	 * Registering a second job with the same input id replaces the first, so later warnings for
	 * that input go only to the newer job.
	 */
	public void registerJob(IRunnableJob<?> job) {
		this.jobsByInput.put(Objects.requireNonNull(job.getInputId()), job);
	}
	
	public IRunnableJob<?> unregisterJob(UUID inputId) {
		return this.jobsByInput.remove(inputId);
	}

	@Override
	public void onApplicationEvent(InputWarningEvent event) {
		IRunnableJob<?> job = this.jobsByInput.get(event.getInputId());
		if (job != null) {
			job.addWarning(event.getMessage());
		}
	}
}
