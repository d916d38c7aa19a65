/*
 * A view element that can hold a list of Field objects from the extension package. getField
 * returns only the first one, or null when the list is unset or empty.
 */
package ObtaNex.core;

import ObtaNex.extension.Field;

import java.util.List;

public class ViewComponent extends ViewElement {

	public ViewComponent(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	protected List<Field> childFields = null;

	public void setChildFields(List<Field> childFields) {
		this.childFields = childFields;
	}

	public Field getField() {
		if (childFields != null && ! childFields.isEmpty())
			return childFields.get(0);
		else
			return null;
	}
	
	
}
