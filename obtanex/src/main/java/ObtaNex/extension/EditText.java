/*
 * Form component subtype that adds no state or behavior; its constructor only forwards to
 * FormComponent.
 */
package ObtaNex.extension;

import ObtaNex.core.ViewElement;

import java.util.List;

public class EditText extends FormComponent {

	public EditText(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

}
