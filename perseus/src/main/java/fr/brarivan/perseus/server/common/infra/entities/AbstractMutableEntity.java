package fr.brarivan.perseus.server.common.infra.entities;

import fr.brarivan.perseus.server.common.entities.IMutableEntity;

import org.springframework.data.domain.Persistable;

/**
 * Base class for entities that track whether they have already been saved.
 */
public abstract class AbstractMutableEntity<ID> implements Persistable<ID>, IMutableEntity<ID> {

	/**
	 * Transient so the flag is never persisted; it only reflects the state of this instance in
	 * memory, starting from the constructor value.
	 */
	private transient boolean brandNew;

	/**
	 * Creates a new instance.
	 *
	 * @param brandNew whether this instance is about to be saved for the first time
	 */
	public AbstractMutableEntity(boolean brandNew) {
		super();
		this.brandNew = brandNew;
	}

	@Override
	public boolean isNew() {
		return brandNew;
	}

	@Override
	public void markSaved() {
		brandNew = false;
	}

}
