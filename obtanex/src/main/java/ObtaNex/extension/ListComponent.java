/*
 * View component with an optional free-form subtype string; the five-argument constructor leaves
 * subtype null, and the six-argument one stores whatever it is given, with no check against a set
 * of values.
 */
package ObtaNex.extension;

import ObtaNex.core.ViewComponent;
import ObtaNex.core.ViewElement;

import java.util.List;

public class ListComponent extends ViewComponent {

	private String subtype = null;

	public ListComponent(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public ListComponent(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements, String subtype) {
		super(id, name, interId, parentElement, childElements);
		this.subtype = subtype;

	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}
}
