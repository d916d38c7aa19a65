/*
 * Structural feature for attributes; its visitor hook passes the attribute and its key straight to
 * the visitor.
 */
package fr.brarivan.perseus.server.dto.meta;

import fr.brarivan.perseus.server.dto.IMetamodelVisitor;

public class MAttributeDTO extends AbstractMStructuralFeatureDTO {

	@Override
	public void accept(IMetamodelVisitor visitor, String key) {
		visitor.visit(this, key);
	}

}
