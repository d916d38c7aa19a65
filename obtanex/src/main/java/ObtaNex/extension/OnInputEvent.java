/*
 * View element event with no members of its own; its constructor does not set a trigger element.
 */
package ObtaNex.extension;

import ObtaNex.core.ViewElement;
import ObtaNex.core.ViewElementEvent;

import java.util.List;

public class OnInputEvent extends ViewElementEvent {

	public OnInputEvent(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}
}
