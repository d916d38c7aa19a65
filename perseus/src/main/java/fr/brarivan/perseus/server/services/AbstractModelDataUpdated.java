/*
 * Base for Spring application events that report a change to model data and also serve as domain
 * events: each instance holds the input that caused it, a random UUID fixed when it is built, and
 * a creation instant taken from the event timestamp, while subclasses say which project and model
 * changed.
 */
package fr.brarivan.perseus.server.services;

import java.time.Clock;
import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.web.domain.events.IDomainEvent;
import org.springframework.context.ApplicationEvent;

public abstract class AbstractModelDataUpdated<T extends IInput> extends ApplicationEvent implements IDomainEvent {

	private static final long serialVersionUID = 2L;
	
	protected final transient T input;

	private final UUID id = UUID.randomUUID();

	public AbstractModelDataUpdated(Object source, T input) {
		super(source);
		this.input = input;
	}

	/**
	 * The clock sets the event timestamp, so a fixed clock makes createdOn predictable.
	 */
	public AbstractModelDataUpdated(Object source, T input, Clock clock) {
		super(source, clock);
		this.input = input;
	}

	public abstract String getProjectId();

	public abstract long getModelId();

	public T getInput() {
		return input;
	}

	@Override
	public UUID id() {
		return this.id;
	}

	@Override
	public Instant createdOn() {
		// getTimestamp is in epoch milliseconds, so createdOn has millisecond precision.
		return Instant.ofEpochMilli(getTimestamp());
	}
}
