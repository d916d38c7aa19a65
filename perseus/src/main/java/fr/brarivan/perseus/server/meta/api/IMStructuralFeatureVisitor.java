/*
 * Visitor over structural features returning T, with separate overloads for attributes, references
 * and the general feature, chosen by static argument type.
 */
package fr.brarivan.perseus.server.meta.api;

import fr.brarivan.perseus.server.meta.entities.IMAttribute;
import fr.brarivan.perseus.server.meta.entities.IMReference;
import fr.brarivan.perseus.server.meta.entities.IMStructuralFeature;

public interface IMStructuralFeatureVisitor<T> {

	T visit(IMStructuralFeature mStructuralFeature);

	T visit(IMAttribute mAttribute);

	T visit(IMReference mReference);

}
