/*
 * Records one job status change as an immutable event; the previous status is empty on a job's
 * first transition, when no status had been set before.
 */
package fr.brarivan.perseus.server.services.jobs;

import fr.brarivan.perseus.server.jobs.JobStatus;
import fr.brarivan.perseus.server.services.api.jobs.IRunnableJob;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Event notifying that the status of a job has changed.
 * 
 *
 */
public record JobStatusChangedEvent(
		UUID id,
		IRunnableJob<?> job,
		Optional<JobStatus> previousStatus,
		ICause causedBy,
		Instant createdOn)
		implements IJobEvent {
	
	public JobStatusChangedEvent {
		Objects.requireNonNull(id);
		Objects.requireNonNull(causedBy);
		Objects.requireNonNull(createdOn);
	}

	/**
	 * Read from the job at call time, so a later status change on the same job shows here too.
	 */
	public JobStatus newStatus() {
		return job.getStatus();
	}
}
