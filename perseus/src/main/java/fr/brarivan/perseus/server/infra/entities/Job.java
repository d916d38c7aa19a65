/*
 * Holds one job's record as a plain mutable bean behind IJob: type, label, status, creator, three
 * timestamps and a result payload, each read and written through its own accessor pair. Nothing
 * here checks values or ties status changes to the timestamps, so callers keep those rules.
 */
package fr.brarivan.perseus.server.infra.entities;

import fr.brarivan.perseus.server.IJob;
import fr.brarivan.perseus.server.common.infra.entities.AbstractSequenceEntity;
import fr.brarivan.perseus.server.jobs.AbstractJobPayload;
import fr.brarivan.perseus.server.jobs.JobStatus;
import fr.brarivan.perseus.server.jobs.JobType;

import java.time.Instant;
import java.util.UUID;

public class Job extends AbstractSequenceEntity implements IJob {
	/**
	 * Backs the IJob id: getId and setId read and write this field, so the identifier is stored
	 * under this name rather than in a field called id.
	 */
	private Long uid;
	private JobType type;
	private String label;
	private JobStatus status;
	private UUID createdBy;
	private Instant scheduledAt;
	private Instant startedAt;
	private Instant finishedAt;
	/**
	 * Result payload of the job; it stays null until setResult is called.
	 */
	private AbstractJobPayload result;

	@Override
	public UUID getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UUID createdBy) {
		this.createdBy = createdBy;
	}

	@Override
	public Instant getScheduledAt() {
		return scheduledAt;
	}

	public void setScheduledAt(Instant scheduledAt) {
		this.scheduledAt = scheduledAt;
	}

	@Override
	public Instant getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(Instant startedAt) {
		this.startedAt = startedAt;
	}

	@Override
	public Instant getFinishedAt() {
		return finishedAt;
	}

	public void setFinishedAt(Instant finishedAt) {
		this.finishedAt = finishedAt;
	}

	@Override
	public AbstractJobPayload getResult() {
		return result;
	}

	public void setResult(AbstractJobPayload result) {
		this.result = result;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public JobType getType() {
		return type;
	}

	public void setType(JobType type) {
		this.type = type;
	}

	@Override
	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	@Override
	public Long getId() {
		return uid;
	}

	public void setId(Long id) {
		this.uid = id;
	}
	
}
