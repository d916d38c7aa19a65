/*
 * Reference feature with containment and container flags, plus the opposite reference given as a
 * RefName.
 */
package fr.brarivan.perseus.server.meta.entities;

import fr.brarivan.perseus.server.dto.RefName;

public interface IMReference extends IMStructuralFeature {

	boolean isContainment();

	void setContainment(boolean isContainment);

	boolean isContainer();

	void setContainer(boolean isContainer);

	RefName getOpposite();

	void setOpposite(RefName opposite);

}
