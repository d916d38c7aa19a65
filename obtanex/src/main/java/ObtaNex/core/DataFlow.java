/*
 * An interaction flow for data that adds no state of its own; it only offers ways to build one,
 * including a copy under a new interId.
 */
package ObtaNex.core;

import java.util.List;

public class DataFlow extends InteractionFlow {	
	public DataFlow(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}
	
	public DataFlow(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements, ViewElement triggerElement, String targetStr) {
		super(id, name, interId, parentElement, childElements, triggerElement, targetStr);
	}
	
	/**
	 * Builds a copy with a new interId. It passes null as targetStr, then reuses the old flow's
	 * target element and parameter binding list by reference, so later changes to that list show
	 * in both flows. Unlike the NavigationFlow copy, it does not register itself with the parent.
	 */
	public DataFlow(DataFlow oldOne, int interId) {
		super(oldOne.getId(), oldOne.getName(), interId, oldOne.getParentElement(), oldOne.getChildElements(),
				oldOne.getTriggerElement(), null);
		this.targetElement = oldOne.targetElement;
		this.paramBindList = oldOne.paramBindList;
	}
}
