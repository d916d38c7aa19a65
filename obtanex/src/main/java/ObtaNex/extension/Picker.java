package ObtaNex.extension;

import ObtaNex.core.ViewElement;

import java.util.List;

/**
 * Form component picking a time or a date; the subtype says which.
 */
public class Picker extends FormComponent {

	private String subtype = null;

	public Picker(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements,
			String subtype) {
		super(id, name, interId, parentElement, childElements);
		this.subtype = subtype;
	}

	public String getSubtype() {
		return subtype;
	}
}
