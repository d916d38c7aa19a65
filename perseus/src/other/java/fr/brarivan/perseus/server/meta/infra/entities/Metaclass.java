/*
 * Holds the metaclass-specific flags and superclass names on top of the shared classifier data,
 * and sends visitors to their metaclass case.
 */
package fr.brarivan.perseus.server.meta.infra.entities;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.meta.api.IMClassifierVisitor;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;

import java.util.ArrayList;
import java.util.List;

public class Metaclass extends AbstractMClassifier implements IMetaclass {

	private boolean isAbstract;

	private boolean isInterface;

	private List<PName> superClasses;

	@Override
	public boolean isAbstract() {
		return isAbstract;
	}

	public void setAbstract(boolean abs) {
		isAbstract = abs;
	}

	@Override
	public boolean isInterface() {
		return isInterface;
	}

	public void setInterface(boolean itf) {
		isInterface = itf;
	}

	@Override
	public List<PName> getSuperClasses() {
		// Creates an empty list on first access so the getter never returns null. The stored list
		// itself is returned, so adding to it changes this metaclass.
		if (superClasses == null) {
			superClasses = new ArrayList<>();
		}
		return this.superClasses;
	}

	public void setSuperClasses(List<PName> superClasses) {
		this.superClasses = superClasses;
	}

	@Override
	public <T> T accept(IMClassifierVisitor<T> visitor) {
		// Routes to the visitor's IMetaclass overload, which the repository visitors use to build
		// metaclass-specific statements.
		return visitor.visit((IMetaclass) this);
	}

}
