package fr.brarivan.perseus.server.jobs;

/**
 * Used by a {@link AbstractJobPayload} to describe the outcome of a {@link IJob}'s {@link IJob#getStatus()}.
 * Setting the outcome of a job doesn't mean it is finished: only moving the
 * {@link IJob#getStatus()} to {@link JobStatus#DONE} does.
 *
 */
public enum JobOutcome {
	/**
	 * The job terminated and nothing bad happened.
	 */
	SUCCESS,
	/**
	 * The job terminated and shit happened.
	 */
	ERROR,
	/**
	 * The job was cancelled and nothing bad happened.
	 */
	CANCELED,
	/**
	 * The job was cancelled and shit happened.
	 */
	WARNING
}
