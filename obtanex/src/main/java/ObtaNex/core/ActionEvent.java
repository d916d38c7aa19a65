/*
 * An Event subtype with no added members, built without a trigger element.
 */
package ObtaNex.core;

import java.util.List;

public class ActionEvent extends Event{

	public ActionEvent(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

}
