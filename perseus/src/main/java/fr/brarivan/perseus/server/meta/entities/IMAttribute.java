/*
 * Attribute feature that can be flagged as an identifier, redeclaring accept for visitor dispatch.
 */
package fr.brarivan.perseus.server.meta.entities;

import fr.brarivan.perseus.server.meta.api.IMStructuralFeatureVisitor;

public interface IMAttribute extends IMStructuralFeature {

	boolean isId();

	void setId(boolean id);

	@Override
	<T> T accept(IMStructuralFeatureVisitor<T> visitor);

}
