/*
 * Form component subtype with no state of its own; the constructor just forwards to FormComponent.
 */
package ObtaNex.extension;

import ObtaNex.core.ViewElement;

import java.util.List;

public class Spinner extends FormComponent {

	public Spinner(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}
}
