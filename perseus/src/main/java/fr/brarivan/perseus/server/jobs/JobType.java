package fr.brarivan.perseus.server.jobs;

/**
 * Describes the nature of a {@link IJob}, which determine how it
 * will be processed by the {@link JobService}.
 *
 */
public enum JobType {
	/**
	 * See {@link fr.brarivan.perseus.server.jobs.publish}.
	 */
	PUBLISH_MODEL,


}
