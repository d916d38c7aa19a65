/*
 * Event about view elements; the six-argument constructor also stores the triggering element in
 * the inherited triggerElement field, while the five-argument one leaves that field untouched.
 */
package ObtaNex.core;

import java.util.List;

public class ViewElementEvent extends Event {

	public ViewElementEvent(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements, ViewElement triggerElement) {
		super(id, name, interId, parentElement, childElements);
		this.triggerElement = triggerElement;
	}

	public ViewElementEvent(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}
}
