/*
 * Holds a metamodel data type, adding a serializable flag to the fields of MClassifier, and sends
 * visitors to their IMDataType overload.
 */
package fr.brarivan.perseus.server.meta.infra.entities;

import fr.brarivan.perseus.server.meta.api.IMClassifierVisitor;
import fr.brarivan.perseus.server.meta.entities.IMDataType;

/**
 * A data type of a metamodel.
 */
public class MDataType extends MClassifier implements IMDataType {

	private boolean serializable;

	public boolean isSerializable() {
		return serializable;
	}

	public void setSerializable(boolean serializable) {
		this.serializable = serializable;
	}

	@Override
	public <T> T accept(IMClassifierVisitor<T> visitor) {
		// The cast picks the IMDataType overload of visit.
		return visitor.visit((IMDataType) this);
	}

}
