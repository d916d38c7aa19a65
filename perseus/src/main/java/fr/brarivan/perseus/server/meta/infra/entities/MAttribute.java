package fr.brarivan.perseus.server.meta.infra.entities;

import fr.brarivan.perseus.server.meta.api.IMStructuralFeatureVisitor;
import fr.brarivan.perseus.server.meta.entities.IMAttribute;

/**
 * An attribute of a metaclass; {@link #isId()} tells whether it identifies its objects.
 */
public class MAttribute extends MStructuralFeature implements IMAttribute {

	private boolean id;

	public boolean isId() {
		return id;
	}

	public void setId(boolean id) {
		this.id = id;
	}

	@Override
	public <T> T accept(IMStructuralFeatureVisitor<T> visitor) {
		return visitor.visit((IMAttribute) this);
	}

}
