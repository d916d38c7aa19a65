package ObtaNex.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow from a trigger element to a target element. The target is first known by its model
 * path (targetStr) and the parameter bindings by their raw path triples; both are resolved once
 * the whole model is read.
 */
public class InteractionFlow extends ViewElement {

	protected ViewElement triggerElement = null;
	protected ViewElement targetElement = null;
	protected String targetStr = null;
	protected List<String[]> paramStrList = null;
	protected List<ParaPair> paramBindList = null;

	public InteractionFlow(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
		this.paramStrList = new ArrayList<>();
		this.paramBindList = new ArrayList<>();
	}

	public InteractionFlow(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements,
			ViewElement triggerElement, String targetStr) {
		this(id, name, interId, parentElement, childElements);
		this.triggerElement = triggerElement;
		this.targetStr = targetStr;
	}

	public ViewElement getTriggerElement() {
		return triggerElement;
	}

	public void setTriggerElement(ViewElement triggerElement) {
		this.triggerElement = triggerElement;
	}

	public ViewElement getTargetElement() {
		return targetElement;
	}

	public void setTargetElement(ViewElement targetElement) {
		this.targetElement = targetElement;
	}

	public String getTargetStr() {
		return targetStr;
	}

	/**
	 * @param paramStr {source parameter path, target parameter path, transform expression path}
	 */
	public void addParamStr(String[] paramStr) {
		paramStrList.add(paramStr);
	}

	public List<String[]> getParamStrList() {
		return paramStrList;
	}

	public void addParaPair(ParaPair paraPair) {
		paramBindList.add(paraPair);
	}

	public List<ParaPair> getParamBindList() {
		return paramBindList;
	}
}
