/*
 * A view element subtype with only a forwarding constructor; DataBinding extends it.
 */
package ObtaNex.core;

import java.util.List;

public class ViewComponentPart extends ViewElement{

	public ViewComponentPart(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

}
