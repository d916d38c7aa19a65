package fr.brarivan.perseus.server.services.jobs;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.IJob;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.jobs.AbstractJobDTO;
import fr.brarivan.perseus.server.jobs.AbstractJobPayload;
import fr.brarivan.perseus.server.jobs.JobOutcome;
import fr.brarivan.perseus.server.jobs.JobStatus;
import fr.brarivan.perseus.server.repositories.IJobRepository;
import fr.brarivan.perseus.server.services.api.jobs.IJobDescriptor;
import fr.brarivan.perseus.server.services.api.jobs.IRunnableJob;
import fr.brarivan.perseus.server.util.ModelEntityToDTO;

import java.time.Clock;
import java.time.Instant;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

/**
 * Service managing all jobs.
 * 
 *
 */
@Component
public class JobManager {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(JobManager.class);
	
	@Autowired
	@Qualifier("modelMessageSourceAccessor")
	private MessageSourceAccessor modelMessageSourceAccessor;

	@Autowired
	@Qualifier("jobExecutorService")
	private ExecutorService jobExecutorService;
	
	@Autowired
	private IJobRepository jobRepository;
	
	@Autowired
	@Qualifier("microSecondClock")
	private Clock clock;
	
	@Autowired
	private ModelEntityToDTO entityToDTO;
	
	@Autowired
	private IPerseusFactory perseusFactory;
	
	@Autowired
	private JobWarningEventListener jobWarningEventListener;
	
	@Autowired
	private IAccountSearchService accountSearchService;

	/**
	 * Schedules a job described by an {@link IJobDescriptor}.
	 *
	 * @param descriptor the descriptor
	 * @return the id of the job
	 */
	public synchronized long schedule(IJobDescriptor<?, ?> descriptor) {
		// The entity is saved first because its generated id becomes the runnable job's uid, which
		// saveState later looks up.
		IJob jobEntity = createJobEntity(descriptor);
		
		IRunnableJob<?> job = descriptor.createJob(jobEntity.getId());

		// Registered before scheduling so warnings raised for this input are captured from the
		// start. Registration is keyed by input id, so a second job with the same input replaces
		// the first.
		this.jobWarningEventListener.registerJob(job);
		job.schedule();

		jobEntity = saveState(job);
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Submitting job %s to executor service.", job.getLabel()));
		}
		// Submitted last, after the SCHEDULED state is saved, so the RUNNING update cannot be
		// overwritten by an older save.
		jobExecutorService.submit(job);
		return jobEntity.getId();
	}

	/**
	 * Gets all the jobs scheduled during the given number of days, most recent first.
	 *
	 * @param days the days
	 * @return the jobs
	 */
	public List<AbstractJobDTO> getAllJobs(int days) {
		// getMinInstant subtracts calendar days from now in the default time zone. For example,
		// days = 7 keeps jobs scheduled in the last seven days.
		return jobRepository.findAllAfter(getMinInstant(days)).stream()
				.map(entityToDTO::convert)
				.sorted((j1, j2) -> j2.getScheduledAt().compareTo(j1.getScheduledAt()))
				.toList();
	}
	
	/**
	 * Gets the jobs of the given account scheduled during the given number of days, most recent first.
	 *
	 * @param days the days
	 * @param accountId the account id
	 * @return the jobs
	 */
	public List<AbstractJobDTO> getJobs(int days, UUID accountId) {
		return jobRepository.findByAccountIdAfter(getMinInstant(days), accountId).stream()
				.map(entityToDTO::convert)
				.sorted((j1, j2) -> j2.getScheduledAt().compareTo(j1.getScheduledAt()))
				.toList();
	}

	/**
	 * Retrieve the job.
	 *
	 * @param jobId the job id
	 * @return the job
	 */
	public Optional<AbstractJobDTO> getJob(long jobId) {
		return this.jobRepository.findById(jobId).map(entityToDTO::convert);
	}

	/**
	 * Listens to {@link JobStatusChangedEvent} events in order to save the {@link JobStatus} when it changes.
	 * It also unregisters the job from the {@link JobWarningEventListener}.
	 *
	 * @param evt the evt
	 */
	@EventListener
	public void handleJobStatusChange(JobStatusChangedEvent evt) {
		IRunnableJob<?> job = evt.job();
		if (evt.newStatus() == JobStatus.DONE) {
			// Unregistering on DONE stops further warnings from reaching a finished job. The DONE
			// state is still saved just after.
			this.jobWarningEventListener.unregisterJob(job.getInputId());
		}
		saveState(job);
	}

	/**
	 * Creates the job entity from the descriptor.
	 *
	 * @param descriptor the descriptor
	 * @return the job entity
	 */
	private IJob createJobEntity(IJobDescriptor<?, ?> descriptor) {

		// Fails with NoSuchElementException if the account does not exist. A disabled account is
		// refused before any entity is stored.
		Account account = accountSearchService
				.findAllById(List.of(descriptor.getAccountId()))
				.stream()
				.findAny()
				.orElseThrow();

		if (!account.isEnabled()) {
			throw new IllegalArgumentException(modelMessageSourceAccessor.getMessage("no.job.inactive.user", new Object[] { account.getUsername() }));
		}

		IJob jobEntity = perseusFactory.newJob();
		jobEntity.setStatus(JobStatus.SCHEDULED);
		jobEntity.setScheduledAt(clock.instant());
		jobEntity.setType(descriptor.getType());
		jobEntity.setLabel(descriptor.getLabel());
		jobEntity.setCreatedBy(descriptor.getAccountId());

		jobEntity = jobRepository.save(jobEntity);
		return jobEntity;
	}

	/**
	 * Saves the state of a job in the database, encapsulating the result in the job payload.
	 *
	 * @param job the job
	 * @return the job
	 */
	private synchronized IJob saveState(IRunnableJob<?> job) {
		IJob jobEntity = jobRepository.findById(job.getUid()).orElseThrow(() -> new IllegalArgumentException(modelMessageSourceAccessor.getMessage("job.not.found", new Object[] { job.getUid() })));

		jobEntity.setStatus(job.getStatus());
		jobEntity.setLabel(job.getLabel());
		jobEntity.setStartedAt(job.getStartedAt());
		jobEntity.setFinishedAt(job.getFinishedAt());
		// When done with warnings, the joined warnings become the result message only when it has
		// none (after a finished callable, the run already put them after the job's own message),
		// and a success or missing outcome becomes WARNING. Errors and other outcomes keep their
		// value.
		job.getResult().ifPresent(result -> {
			AbstractJobPayload jobResult = result;
			if (job.getStatus() == JobStatus.DONE) {
				List<String> warnings = job.getWarnings();
				if (warnings != null && !warnings.isEmpty()) {
					if (jobResult.getMessage() == null || jobResult.getMessage().isEmpty()) {
						jobResult.setMessage(String.join(",", warnings));
					}
					if (jobResult.getOutcome() == null || jobResult.getOutcome() == JobOutcome.SUCCESS) {
						jobResult.setOutcome(JobOutcome.WARNING);
					}
				}
			}
			jobEntity.setResult(jobResult);
		});
		return jobRepository.save(jobEntity);
	}

	/**
	 * Gets the minimum instant to get most recent jobs.
	 *
	 * @param days the days
	 * @return the min instant
	 */
	private Instant getMinInstant(int days) {
		Calendar calendar = Calendar.getInstance();
		// A negative days value moves the bound into the future, which would return nothing.
		calendar.add(Calendar.DATE, -days);

		return calendar.toInstant();
	}
}
