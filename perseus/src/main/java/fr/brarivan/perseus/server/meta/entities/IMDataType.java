/*
 * Data type classifier with a serializable flag, redeclaring accept so visitors dispatch on it as
 * a data type.
 */
package fr.brarivan.perseus.server.meta.entities;

import fr.brarivan.perseus.server.meta.api.IMClassifierVisitor;

public interface IMDataType extends IMClassifier {

	boolean isSerializable();

	void setSerializable(boolean isSerializable);

	@Override
	<T> T accept(IMClassifierVisitor<T> visitor);

}
