package fr.brarivan.perseus.server;

import fr.brarivan.perseus.server.common.entities.ISequenceEntity;
import fr.brarivan.perseus.server.jobs.AbstractJobPayload;
import fr.brarivan.perseus.server.jobs.JobStatus;
import fr.brarivan.perseus.server.jobs.JobType;

import java.time.Instant;
import java.util.UUID;

/**
 * Jobs are used by Perseus services to implement asynchronous server processing.
 *
 */
public interface IJob extends ISequenceEntity {
	/**
	 * @return The Job identifier, uniquely identifying a Perseus Job.
	 */
	Long getId();

	/**
	 * Assigned by the sequence backing this entity.
	 */
	void setId(Long id);

	/**
	 * @return The ID of the {@link IAccount} which started this job.
	 */
	UUID getCreatedBy();

	void setCreatedBy(UUID createdBy);

	/**
	 * @return The time at which this job was scheduled for execution by the service.
	 */
	Instant getScheduledAt();

	/**
	 * Set when the job is queued, before it reaches RUNNING.
	 */
	void setScheduledAt(Instant scheduledAt);

	/**
	 * @return The time at which this job's {@link #getStatus()} turned {@link JobStatus#RUNNING}.
	 */
	Instant getStartedAt();

	/**
	 * Stays null while the status is SCHEDULED.
	 */
	void setStartedAt(Instant startedAt);

	/**
	 * @return The time at which this job's {@link #getStatus()} turned {@link JobStatus#DONE}.
	 */
	Instant getFinishedAt();

	/**
	 * Stays null until the status is DONE.
	 */
	void setFinishedAt(Instant finishedAt);

	/**
	 * If this job has ended, this holds whatever payload the job part it executed produced as result. May be {@code null}.
	 *
	 * @see AbstractJobDTO#setResult(AbstractJobPayload)
	 */
	AbstractJobPayload getResult();

	/**
	 * Concrete DTOs may reject payloads of the wrong class, as PublishModelJobDTO does.
	 */
	void setResult(AbstractJobPayload result);

	/**
	 * Describes the job in a human-readable fashion. Expected to be localized at request time.
	 */
	String getLabel();

	void setLabel(String label);

	/**
	 * @return The type of this job. Generally defines {@link fr.brarivan.perseus.server.jobs.JobProcessor} is used to run the job.
	 */
	JobType getType();

	/**
	 * Usually set by the concrete DTO constructor rather than by callers.
	 */
	void setType(JobType type);

	/**
	 * @return The current status of the job processing. Starts {@link JobStatus#SCHEDULED}, then {@link JobStatus#RUNNING} when the
	 *  job part starts and finally {@link JobStatus#DONE} when it terminates.
	 */
	JobStatus getStatus();

	/**
	 * Expected to move only forward: SCHEDULED, RUNNING, then DONE.
	 */
	void setStatus(JobStatus status);



}
