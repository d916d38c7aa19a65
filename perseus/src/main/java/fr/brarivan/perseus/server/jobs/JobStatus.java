package fr.brarivan.perseus.server.jobs;

/**
 * @see IJob#getStatus()
 */
public enum JobStatus {

	/**
	 * The job is scheduled and waiting for execution.
	 */
	SCHEDULED,
	/**
	 * The job is in execution.
	 */
	RUNNING,
	/**
	 * The job is terminated.
	 */
	DONE;
}
