/*
 * Metaclass classifier that adds abstract and interface flags and lists its superclasses as PName
 * values.
 */
package fr.brarivan.perseus.server.meta.entities;

import fr.brarivan.perseus.server.dto.PName;

import java.util.List;

public interface IMetaclass extends IMClassifier {

	boolean isAbstract();

	void setAbstract(boolean isAbstract);

	boolean isInterface();

	void setInterface(boolean isInterface);

	List<PName> getSuperClasses();

	void setSuperClasses(List<PName> superClasses);

}
