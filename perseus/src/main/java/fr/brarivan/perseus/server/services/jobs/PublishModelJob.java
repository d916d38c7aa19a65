package fr.brarivan.perseus.server.services.jobs;

import fr.brarivan.perseus.server.jobs.JobOutcome;
import fr.brarivan.perseus.server.jobs.JobType;
import fr.brarivan.perseus.server.jobs.publish.PublishModelPayload;
import fr.brarivan.perseus.server.versioning.api.EmptyCommitException;

import java.time.Clock;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Jobs of publish model.
 * 
 *
 */
public class PublishModelJob extends AbstractJob<PublishModelPayload> {
	private static final Logger LOGGER = LoggerFactory.getLogger(PublishModelJob.class);

	/**
	 * Instantiates a new publish model job.
	 *
	 * @param accountId the account id
	 * @param inputId the input id
	 * @param uid the uid
	 * @param label the label
	 * @param callable the callable
	 * @param eventPublisher the event publisher
	 * @param clock the clock
	 */
	public PublishModelJob(UUID accountId, UUID inputId, long uid, String label, Callable<PublishModelPayload> callable, ApplicationEventPublisher eventPublisher, Clock clock) {
		super(accountId, inputId, uid, label, callable, eventPublisher, clock);
	}

	@Override
	public JobType getType() {
		return JobType.PUBLISH_MODEL;
	}

	@Override
	protected PublishModelPayload onFailure(Exception e) {
		final String errorMessage;
		// An empty commit wrapped as the cause is logged as a warning without a stack trace, using
		// the cause's message. Any other failure is logged as an error with the full exception.
		if (e.getCause() instanceof EmptyCommitException) {
			Throwable cause = e.getCause();
			// Falls back to the exception class name, so the payload message is never null.
			errorMessage = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
			LOGGER.warn(String.format("PublishModelJob '%s' initiated by '%s' failed: %s", getLabel(), getAccountId(), errorMessage));
		} else {
			errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
			LOGGER.error(String.format("PublishModelJob '%s' initiated by '%s' failed.", getLabel(), getAccountId()), e);
		}
		final PublishModelPayload result = new PublishModelPayload();
		result.setMessage(errorMessage);
		// Every failure yields ERROR. Later warning handling in saveState does not downgrade this
		// outcome.
		result.setOutcome(JobOutcome.ERROR);
		return result;
	}
}
