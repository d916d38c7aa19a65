/*
 * Base for entities keyed by a Long sequence id; Spring Data treats one as new exactly while its
 * id is null.
 */
package fr.brarivan.perseus.server.common.infra.entities;

import fr.brarivan.perseus.server.common.entities.ISequenceEntity;

import org.springframework.data.domain.Persistable;

public abstract class AbstractSequenceEntity implements
		Persistable<Long>,
		ISequenceEntity {

	@Override
	public boolean isNew() {
		return getId() == null;
	}

	@Override
	public abstract void setId(Long id);
}
