package ObtaNex.mobileExtension;

import ObtaNex.core.ViewComponent;
import ObtaNex.core.ViewElement;

import java.util.List;

/**
 * Mobile specific {@link ViewComponent}.
 * Extension of the {@link ViewComponent} class.
 *
 */
public class MobileComponent extends ViewComponent {

	public MobileComponent(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		// Adds no state of its own, so construction behaves exactly like ViewComponent.
		super(id, name, interId, parentElement, childElements);
	}
	
	

}
