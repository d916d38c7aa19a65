/*
 * Structural feature for references that carries containment and container flags and the name of
 * an opposite reference. Its visitor hook passes the reference and its key to the visitor.
 */
package fr.brarivan.perseus.server.dto.meta;

import fr.brarivan.perseus.server.dto.IMetamodelVisitor;
import fr.brarivan.perseus.server.dto.RefName;

public class MReferenceDTO extends AbstractMStructuralFeatureDTO {

	private boolean containment;
	private boolean container;
	/**
	 * Stays null unless a setter stores a value; nothing in this class fills it.
	 */
	private RefName opposite;

	public boolean isContainment() {
		return this.containment;
	}

	public void setContainment(boolean containment) {
		this.containment = containment;
	}

	public boolean isContainer() {
		return this.container;
	}

	public void setContainer(boolean container) {
		this.container = container;
	}

	public RefName getOpposite() {
		return this.opposite;
	}

	public void setOpposite(RefName opposite) {
		this.opposite = opposite;
	}

	@Override
	public void accept(IMetamodelVisitor visitor, String key) {
		visitor.visit(this, key);
	}

}
