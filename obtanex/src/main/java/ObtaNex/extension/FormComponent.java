package ObtaNex.extension;

import ObtaNex.core.ViewComponent;
import ObtaNex.core.ViewElement;

import java.util.List;

/**
 * Base for form-style components; adds nothing to ViewComponent.
 */
public class FormComponent extends ViewComponent {

	public FormComponent(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}
}
