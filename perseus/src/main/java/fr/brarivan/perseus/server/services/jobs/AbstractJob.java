package fr.brarivan.perseus.server.services.jobs;

import fr.brarivan.perseus.server.jobs.AbstractJobPayload;
import fr.brarivan.perseus.server.jobs.JobStatus;
import fr.brarivan.perseus.server.services.api.jobs.IRunnableJob;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.ApplicationEventPublisher;

/**
 * Common base class for all kind of jobs.
 * 
 *
 * @param <R> the result type of the jobs
 */
public abstract class AbstractJob<R extends AbstractJobPayload> implements IRunnableJob<R> {

	/** The account id. */
	protected final UUID accountId;
	
	/** The input id. */
	protected final UUID inputId;
	
	/** The clock. */
	private final Clock clock;
	
	/** The callable. */
	private final Callable<R> callable;
	
	/** The uid. */
	private final long uid;
	
	/** The event publisher. */
	private final ApplicationEventPublisher eventPublisher;

	/** The label. */
	private String label;
	
	/** The status. */
	private JobStatus status;
	
	/** The scheduled at. */
	private Instant scheduledAt;
	
	/** The started at. */
	private Instant startedAt;
	
	/** The finished at. */
	private Instant finishedAt;
	
	/** The result. */
	private R result;
	
	/** The warnings. */
	private List<String> warnings;

	/**
	 * Instantiates a new abstract job.
	 *
	 * @param accountId the account id
	 * @param inputId the input id
	 * @param uid the uid
	 * @param label the label
	 * @param callable the callable
	 * @param eventPublisher the event publisher
	 * @param clock the clock
	 */
	public AbstractJob(UUID accountId, UUID inputId, long uid, String label, Callable<R> callable, ApplicationEventPublisher eventPublisher, Clock clock) {
		this.accountId = Objects.requireNonNull(accountId);
		this.inputId = Objects.requireNonNull(inputId);
		this.uid = uid;
		this.label = label;
		this.callable = Objects.requireNonNull(callable);
		this.clock = Objects.requireNonNull(clock);
		this.eventPublisher = Objects.requireNonNull(eventPublisher);
		// Starts empty, so merging messages in run never meets a null list.
		this.warnings = new ArrayList<>();
	}
	
	@Override
	public long getUid() {
		return uid;
	}

	@Override
	public UUID getAccountId() {
		return accountId;
	}

	@Override
	public UUID getInputId() {
		return inputId;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public JobStatus getStatus() {
		return status;
	}

	/**
	 * Sets a new {@link JobStatus}, posting a {@link JobStatusChangedEvent} event accordingly.
	 *
	 * @param status the new status
	 */
	protected void setStatus(JobStatus status) {
		JobStatus old = this.status;
		this.status = status;

		// The event carries the job itself, so listeners read the new status from it. The previous
		// status is empty on the first change, which is SCHEDULED.
		eventPublisher.publishEvent(new JobStatusChangedEvent(UUID.randomUUID(), this, Optional.ofNullable(old), () -> inputId, clock.instant()));
	}

	@Override
	public Optional<R> getResult() {
		return Optional.ofNullable(result);
	}

	@Override
	public Instant getScheduledAt() {
		return scheduledAt;
	}
	
	/**
	 * Sets the scheduled at.
	 *
	 * @param scheduledAt the new scheduled at
	 */
	public void setScheduledAt(Instant scheduledAt) {
		this.scheduledAt = scheduledAt;
	}
	
	@Override
	public Instant getStartedAt() {
		return startedAt;
	}

	/**
	 * Sets the started at.
	 *
	 * @param startedAt the new started at
	 */
	public void setStartedAt(Instant startedAt) {
		this.startedAt = startedAt;
	}
	
	@Override
	public Instant getFinishedAt() {
		return finishedAt;
	}
	
	@Override
	public List<String> getWarnings() {
		// Callers get a read-only view. The list is not synchronized, so warnings added while a
		// caller iterates may fail that iteration.
		return Collections.unmodifiableList(this.warnings);
	}
	
	@Override
	public void addWarning(String warning) {
		this.warnings.add(warning);
	}

	/**
	 * Sets the finished at.
	 *
	 * @param finishedAt the new finished at
	 */
	public void setFinishedAt(Instant finishedAt) {
		this.finishedAt = finishedAt;
	}

	@Override
	public void run() {
		try {
			// The start time is set before RUNNING is published, so the saved RUNNING state
			// includes it.
			setStartedAt(clock.instant());
			setStatus(JobStatus.RUNNING);
			// Execute the underlying callable safely
			this.result = callable.call();
			
			// The callable's own message comes first, then each collected warning, one per line.
			// Null entries are dropped, so a job with no message and no warnings ends with an
			// empty string. If the callable returns null, this line throws and the failure path
			// produces the result instead.
			final Stream<String> messages = Stream.concat(Stream.of(this.result.getMessage()), this.warnings.stream());
			result.setMessage(
					messages.filter(o -> o != null)
					.collect(Collectors.joining("\n")));
		} catch (Exception e) {
			// Any exception, including one raised while merging messages, replaces the result with
			// the subclass's failure payload, so a result is present once the job is done.
			result = onFailure(e);
		} finally {
			// Runs on success and failure alike. The finish time is set before DONE is published,
			// so listeners saving state on DONE see it.
			setFinishedAt(clock.instant());
			setStatus(JobStatus.DONE);
		}
	}

	/**
	 * Called when the executed callable throws an exception.
	 *
	 * @param e the e
	 * @return the typed result when an exception occurred
	 */
	protected abstract R onFailure(Exception e);

	@Override
	public void schedule() {
		// The time is set before the status event so listeners persisting the job see the
		// scheduled time.
		setScheduledAt(clock.instant());
		setStatus(JobStatus.SCHEDULED);
	}
}
