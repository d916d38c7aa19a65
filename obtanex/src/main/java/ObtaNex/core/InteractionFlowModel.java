/*
 * A view element with no state or behaviour beyond the ViewElement constructor.
 */
package ObtaNex.core;

import java.util.List;

public class InteractionFlowModel extends ViewElement{

	public InteractionFlowModel(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

}
