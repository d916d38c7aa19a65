/*
 * Carries a job's identity, type, label, status, owning account, the three instants of its run and
 * its result payload to clients as plain fields with getters and setters; nothing is checked or
 * derived, so each value is whatever the code filling it sets.
 */
package fr.brarivan.perseus.server.jobs;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import java.time.Instant;

/**
 * A job as shown to clients (Viewer.job, Viewer.jobs).
 */
public abstract class AbstractJobDTO {

	private Long uid;
	private JobType type;
	private String label;
	private JobStatus status;
	/**
	 * The whole Account object, not only its id, travels with the job.
	 */
	private Account user;
	private Instant scheduledAt;
	private Instant startedAt;
	private Instant finishedAt;
	/**
	 * Polymorphic payload; its kind property, from the Jackson annotations on AbstractJobPayload,
	 * selects the concrete class when the JSON is read.
	 */
	private AbstractJobPayload result;

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public JobType getType() {
		return type;
	}

	public void setType(JobType type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public Account getUser() {
		return user;
	}

	public void setUser(Account user) {
		this.user = user;
	}

	public Instant getScheduledAt() {
		return scheduledAt;
	}

	public void setScheduledAt(Instant scheduledAt) {
		this.scheduledAt = scheduledAt;
	}

	public Instant getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(Instant startedAt) {
		this.startedAt = startedAt;
	}

	public Instant getFinishedAt() {
		return finishedAt;
	}

	public void setFinishedAt(Instant finishedAt) {
		this.finishedAt = finishedAt;
	}

	public AbstractJobPayload getResult() {
		return result;
	}

	public void setResult(AbstractJobPayload result) {
		this.result = result;
	}

}
