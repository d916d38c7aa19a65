package fr.brarivan.perseus.server.services.jobs;

import fr.brarivan.perseus.server.jobs.JobType;
import fr.brarivan.perseus.server.jobs.publish.PublishModelPayload;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.springframework.context.ApplicationEventPublisher;

/**
 * Descriptor of a job publishing a model.
 * 
 *
 */
public class PublishModelJobDescriptor extends AbstractJobDescriptor<PublishModelPayload, PublishModelJob> {

	private final Clock clock;
	
	/**
	 * Instantiates a new publish model job descriptor.
	 *
	 * @param accountId the account id
	 * @param inputId the input id
	 * @param label the label
	 * @param callable the callable
	 * @param eventPublisher the event publisher
	 * @param clock the clock
	 */
	public PublishModelJobDescriptor(UUID accountId, UUID inputId, String label, Callable<PublishModelPayload> callable, ApplicationEventPublisher eventPublisher, Clock clock) {
		super(accountId, inputId, label, eventPublisher, callable);
		// The clock is passed to each created job, which uses it for its scheduled, start and
		// finish times.
		this.clock = Objects.requireNonNull(clock);
	}

	@Override
	public JobType getType() {
		return JobType.PUBLISH_MODEL;
	}

	@Override
	public PublishModelJob createJob(long uid) {
		// The uid comes from the stored job entity, so state saves can find the matching record.
		return new PublishModelJob(getAccountId(), getInputId(), uid, getLabel(), getCallable(), eventPublisher, clock);
	}
}
