/*
 * Describes a job: its input and account ids, label and type, the Callable that computes payload
 * R, and createJob, which builds the runnable job J for a given uid.
 */
package fr.brarivan.perseus.server.services.api.jobs;

import fr.brarivan.perseus.server.jobs.AbstractJobPayload;
import fr.brarivan.perseus.server.jobs.JobType;

import java.util.UUID;
import java.util.concurrent.Callable;

public interface IJobDescriptor<R extends AbstractJobPayload, J extends IRunnableJob<R>> {
	
	UUID getInputId();
	
	UUID getAccountId();
	
	String getLabel();
	
	JobType getType();
	
	Callable<R> getCallable();

	J createJob(long uid);
}
