/*
 * View element event with no members of its own; its single constructor leaves the trigger element
 * unset.
 */
package ObtaNex.extension;

import ObtaNex.core.ViewElement;
import ObtaNex.core.ViewElementEvent;

import java.util.List;

public class OnSubmitEvent extends ViewElementEvent {

	public OnSubmitEvent(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}
}
