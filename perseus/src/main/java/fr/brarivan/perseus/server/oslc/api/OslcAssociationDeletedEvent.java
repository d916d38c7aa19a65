/*
 * Spring application event announcing that an OSLC association was deleted. It carries only the
 * deleted association's UUID, plus its own id and originating cause.
 */
package fr.brarivan.perseus.server.oslc.api;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.springframework.context.ApplicationEvent;

public class OslcAssociationDeletedEvent extends ApplicationEvent implements ICause {

	private static final long serialVersionUID = -235655773736252530L;

	private final UUID oslcAssociationId;

	private final UUID id;

	private final ICause causedBy;

	/**
	 * The event id and the association id are separate UUIDs, and neither may be null.
	 */
	public OslcAssociationDeletedEvent(UUID id, ICause cause, UUID oslcAssociationId, Object source) {
		super(source);
		this.id = Objects.requireNonNull(id);
		this.causedBy = Objects.requireNonNull(cause);
		this.oslcAssociationId = Objects.requireNonNull(oslcAssociationId);
	}

	public UUID getOslcAssociationId() {
		return oslcAssociationId;
	}

	public UUID id() {
		return this.id;
	}

	@Override
	public ICause causedBy() {
		return this.causedBy;
	}
}
