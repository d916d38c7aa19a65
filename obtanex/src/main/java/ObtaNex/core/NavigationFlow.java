/*
 * An interaction flow for navigation that also carries the inoutModule flag and an optional Module
 * it points to. Both start unset and are changed only through their setters.
 */
package ObtaNex.core;

import java.util.List;

public class NavigationFlow extends InteractionFlow  {

	private boolean inoutModule = false;
	private Module toModule = null;

	public NavigationFlow(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
		
	}

	public NavigationFlow(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements,
			ViewElement triggerElement, String targetStr) {
		super(id, name, interId, parentElement, childElements, triggerElement, targetStr);
	}
	
	/**
	 * Builds a copy under a new interId. The target element and parameter binding list are shared
	 * by reference with the old flow, and targetStr is null. The copy is also added as a child of
	 * the old flow's parent, so that parent must not be null.
	 */
	public NavigationFlow(NavigationFlow oldOne, int interId) {
		super(oldOne.getId(), oldOne.getName(), interId, oldOne.getParentElement(), oldOne.getChildElements(),
				oldOne.getTriggerElement(), null);
		this.targetElement = oldOne.targetElement;
		this.paramBindList = oldOne.paramBindList;
		oldOne.getParentElement().addChildElement(this);
	}

	public boolean isInoutModule() {
		return inoutModule;
	}

	public void setInoutModule(boolean inoutModule) {
		this.inoutModule = inoutModule;
	}

	public Module getToModule() {
		return toModule;
	}

	public void setToModule(Module toModule) {
		this.toModule = toModule;
	}

}
