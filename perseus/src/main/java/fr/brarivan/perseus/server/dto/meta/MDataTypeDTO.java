/*
 * Classifier for data types that adds one serializable flag and hands itself, with the given key,
 * to the visitor.
 */
package fr.brarivan.perseus.server.dto.meta;

import fr.brarivan.perseus.server.dto.IMetamodelVisitor;

public class MDataTypeDTO extends AbstractMClassifierDTO {

	private boolean isSerializable;

	public boolean isSerializable() {
		return isSerializable;
	}

	public void setSerializable(boolean isSerializable) {
		this.isSerializable = isSerializable;
	}

	/**
	 * MEnumDTO calls this through super.accept, so an enum reaches the visitor through the
	 * data-type overload before its literals are visited.
	 */
	@Override
	public void accept(IMetamodelVisitor visitor, String key) {
		visitor.visit(this, key);
	}

}
