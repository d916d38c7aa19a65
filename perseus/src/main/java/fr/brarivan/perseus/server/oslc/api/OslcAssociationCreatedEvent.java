/*
 * Spring application event announcing that an OSLC association was created. It carries the
 * association, its own id and the cause that led to it, and as an ICause it can be given as the
 * cause of later events.
 */
package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.IOslcAssociation;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.springframework.context.ApplicationEvent;

public class OslcAssociationCreatedEvent extends ApplicationEvent implements ICause {

	private static final long serialVersionUID = 3371630642929859197L;

	private final IOslcAssociation oslcAssociation;

	private final UUID id;
	private final ICause causedBy;

	/**
	 * The id, cause and association must all be non-null, and source is passed to
	 * ApplicationEvent.
	 */
	public OslcAssociationCreatedEvent(UUID id, ICause cause, IOslcAssociation oslcAssociation, Object source) {
		super(source);
		this.id = Objects.requireNonNull(id);
		this.causedBy = Objects.requireNonNull(cause);
		this.oslcAssociation = Objects.requireNonNull(oslcAssociation);
	}

	public IOslcAssociation getOslcAssociation() {
		return oslcAssociation;
	}

	public UUID id() {
		return this.id;
	}

	@Override
	public ICause causedBy() {
		return this.causedBy;
	}
}
