package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.IMOExtResource;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.web.domain.events.IDomainEvent;
import org.springframework.context.ApplicationEvent;

/**
 * Domain event publishing the new set of backlinks found on a particular element.
 * 
 */
public class OslcBacklinksUpdatedEvent extends ApplicationEvent implements IDomainEvent {

	private static final long serialVersionUID = -1041603396022123553L;

	/**
	 * A new random id for each event instance.
	 */
	private final UUID id = UUID.randomUUID();

	private final List<IMOExtResource> links;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            The source of the event
	 * @param links
	 *            The links
	 */
	public OslcBacklinksUpdatedEvent(Object source, List<IMOExtResource> links) {
		super(source);
		// Stored as given with no null check or copy; getLinks may return null.
		this.links = links;
	}

	public List<IMOExtResource> getLinks() {
		return this.links;
	}

	public UUID id() {
		return this.id;
	}

	public Instant createdOn() {
		// Creation time is the ApplicationEvent timestamp, set at construction.
		return Instant.ofEpochMilli(this.getTimestamp());
	}
}
