/*
 * Describes a metaclass reference: besides the structural feature fields it records containment,
 * container and opposite, a RefName for the reverse reference, which stays null when none is set.
 */
package fr.brarivan.perseus.server.meta.infra.entities;

import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.meta.api.IMStructuralFeatureVisitor;
import fr.brarivan.perseus.server.meta.entities.IMReference;

/**
 * A reference of a metaclass to another classifier, possibly a containment, with its opposite reference if any.
 */
public class MReference extends MStructuralFeature implements IMReference {

	private boolean containment;
	private boolean container;
	private RefName opposite;

	public boolean isContainment() {
		return containment;
	}

	public void setContainment(boolean containment) {
		this.containment = containment;
	}

	public boolean isContainer() {
		return container;
	}

	public void setContainer(boolean container) {
		this.container = container;
	}

	public RefName getOpposite() {
		return opposite;
	}

	public void setOpposite(RefName opposite) {
		this.opposite = opposite;
	}

	@Override
	public <T> T accept(IMStructuralFeatureVisitor<T> visitor) {
		// Casting to IMReference selects the reference overload of visit, so a visitor handles
		// references apart from attributes, whose accept picks the IMAttribute overload.
		return visitor.visit((IMReference) this);
	}

}
