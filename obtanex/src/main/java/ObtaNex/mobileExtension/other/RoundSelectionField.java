/*
 * A Field subtype with no members of its own; one constructor forwards to Field's full form, with
 * default value, direction and type, the other to its short form.
 */
package ObtaNex.mobileExtension.other;

import ObtaNex.core.UmlElement;
import ObtaNex.core.ViewElement;
import ObtaNex.extension.Field;

import java.util.List;

public class RoundSelectionField extends Field{

	public RoundSelectionField(String id, String name, String defaultValueUrl,
			String direction, UmlElement type, int interId,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, defaultValueUrl, direction, type, interId, parentElement,
				childElements);
	}

	/**
	 * The short form omits default value, direction and type.
	 */
	public RoundSelectionField(String id, String name, int interId,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

}
