/*
 * Runs once the application is ready and closes jobs the repository still reports as unfinished,
 * marking each as done and, for model publishing jobs, attaching a canceled result that names the
 * job and its creator.
 */
package fr.brarivan.perseus.server.services.jobs;

import fr.brarivan.perseus.server.IJob;
import fr.brarivan.perseus.server.jobs.JobOutcome;
import fr.brarivan.perseus.server.jobs.JobStatus;
import fr.brarivan.perseus.server.jobs.publish.PublishModelPayload;
import fr.brarivan.perseus.server.repositories.IJobRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Updates the active jobs upon restarting the application.
 * 
 *
 */
@Component
public class StartupJobUpdater {

	private static final Logger LOG = LoggerFactory.getLogger(StartupJobUpdater.class);
	
	@Autowired
	private IJobRepository jobRepository;
	
	@EventListener(ApplicationReadyEvent.class)
	public void onApplicationEvent() {
		if(LOG.isInfoEnabled()) {
			LOG.info("Checking unfinished jobs");
		}
		// The entities are changed in place and written in one batch at the end, so nothing is
		// saved if the loop throws.
		List<IJob> runningJobs = this.jobRepository.findAllUnfinished();
		
		for (IJob job : runningJobs) {
			// Even when a job has no result, we still want it to be terminated
			job.setStatus(JobStatus.DONE);
			switch(job.getType()) {
				case PUBLISH_MODEL:
					PublishModelPayload payload = new PublishModelPayload();
					payload.setOutcome(JobOutcome.CANCELED);
					payload.setMessage(String.format("Job '%s' initiated by account ID '%s' was not finished when server was shutdown, it is hence CANCELED.", job.getLabel(), job.getCreatedBy())); 
					job.setResult(payload);
					break;
				// Jobs of other types are still marked done and saved, but get no result, only an
				// error log.
				default:
					LOG.error(String.format("Unsupported job type: %s", job.getType()));
					break;
			};
		}
		
		this.jobRepository.saveAll(runningJobs);
	}

}
