package fr.brarivan.perseus.server.services.jobs;

import fr.brarivan.perseus.server.jobs.AbstractJobPayload;
import fr.brarivan.perseus.server.services.api.jobs.IJobDescriptor;
import fr.brarivan.perseus.server.services.api.jobs.IRunnableJob;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.springframework.context.ApplicationEventPublisher;

/**
 * Common base class for all kind of job descriptors.
 * 
 *
 * @param <R> the result type of the job
 * @param <J> the type of the job
 */
public abstract class  AbstractJobDescriptor<R extends AbstractJobPayload, J extends IRunnableJob<R>>  implements IJobDescriptor<R, J> {

	/** The input id. */
	protected final UUID inputId;

	/** The account id. */
	protected final UUID accountId;

	/** The label. */
	protected final String label;

	/** The callable. */
	protected final Callable<R> callable;
	
	/** The event publisher. */
	protected final ApplicationEventPublisher eventPublisher;
	
	/**
	 * Instantiates a new abstract job descriptor.
	 *
	 * @param accountId the account id
	 * @param inputId the input id
	 * @param label the label
	 * @param eventPublisher the event publisher
	 * @param callable the callable
	 */
	public AbstractJobDescriptor(UUID accountId, UUID inputId, String label, ApplicationEventPublisher eventPublisher, Callable<R> callable) {
		// Unlike the job, the label is required non-null here, so jobs built from a descriptor
		// always have a label.
		this.inputId = Objects.requireNonNull(inputId);
		this.accountId = Objects.requireNonNull(accountId);
		this.label = Objects.requireNonNull(label);
		this.eventPublisher = Objects.requireNonNull(eventPublisher);
		// Descriptors hold the same callable for every job they create. Creating several jobs from
		// one descriptor would run the same callable each time.
		this.callable = Objects.requireNonNull(callable);
	}

	@Override
	public UUID getInputId() {
		return inputId;
	}

	@Override
	public UUID getAccountId() {
		return accountId;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public Callable<R> getCallable() {
		return callable;
	}
}
