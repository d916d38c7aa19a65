/*
 * Field whose only addition is a multi-selection flag; the nine-argument constructor sets it along
 * with the parameter data, and the five-argument one leaves it false.
 */
package ObtaNex.extension;

import ObtaNex.core.UmlElement;
import ObtaNex.core.ViewElement;

import java.util.List;

public class SelectionField extends Field {
	/**
	 * Field.clone is not overridden here, so cloning a SelectionField yields a plain Field and
	 * this flag is not carried over.
	 */
	private boolean isMultiSelection = false;

	public SelectionField(String id, String name, String defaultValueUrl, String direction, UmlElement type,
			boolean isMultiSelection, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, defaultValueUrl, direction, type, interId, parentElement, childElements);
		this.isMultiSelection = isMultiSelection;
	}

	public SelectionField(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public boolean isMultiSelection() {
		return isMultiSelection;
	}

	public void setMultiSelection(boolean isMultiSelection) {
		this.isMultiSelection = isMultiSelection;
	}

}
