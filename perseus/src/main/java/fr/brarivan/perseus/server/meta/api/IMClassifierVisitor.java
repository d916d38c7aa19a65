/*
 * Visitor over classifier entities returning T. The overload is picked by the argument's static
 * type, so an IMEnum selects the enum overload.
 */
package fr.brarivan.perseus.server.meta.api;

import fr.brarivan.perseus.server.meta.entities.IMClassifier;
import fr.brarivan.perseus.server.meta.entities.IMDataType;
import fr.brarivan.perseus.server.meta.entities.IMEnum;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;

public interface IMClassifierVisitor<T> {

	T visit(IMClassifier mClassifier);

	T visit(IMetaclass mClass);

	T visit(IMDataType mDataType);

	T visit(IMEnum menum);

}
