/*
 * Field subtype that adds nothing; both constructors forward to Field, and cloning one through
 * Field.clone yields a plain Field rather than a SimpleField.
 */
package ObtaNex.extension;

import ObtaNex.core.UmlElement;
import ObtaNex.core.ViewElement;

import java.util.List;

public class SimpleField extends Field {

	public SimpleField(String id, String name, String defaultValueUrl, String direction, UmlElement type, int interId,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, defaultValueUrl, direction, type, interId, parentElement, childElements);
	}

	public SimpleField(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

}
