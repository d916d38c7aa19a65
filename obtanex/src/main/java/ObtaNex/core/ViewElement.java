package ObtaNex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every IFML model element: identity, place in the element tree, text, index and
 * activation expression. Equality is identity, since elements are used as map keys.
 */
public class ViewElement {

	protected String id = null;
	protected String name = null;
	protected int interId = 0;
	protected ViewElement parentElement = null;
	protected List<ViewElement> childElements = null;
	protected String text = null;
	protected int index = 0;
	protected String activationExpressStr = null;
	protected ActivationExpression activationExpression = null;

	protected ViewElement() {
		this.childElements = new ArrayList<>();
	}

	public ViewElement(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		this.id = id;
		this.name = name;
		this.interId = interId;
		this.parentElement = parentElement;
		// a missing child list starts empty, so callers can add to it directly
		this.childElements = childElements == null ? new ArrayList<>() : childElements;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getInterId() {
		return interId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public ViewElement getParentElement() {
		return parentElement;
	}

	public void setParentElement(ViewElement parentElement) {
		this.parentElement = parentElement;
	}

	public List<ViewElement> getChildElements() {
		return childElements;
	}

	public void addChildElement(ViewElement child) {
		childElements.add(child);
	}

	public String getActivationExpressStr() {
		return activationExpressStr;
	}

	public void setActivationExpressStr(String activationExpressStr) {
		this.activationExpressStr = activationExpressStr;
	}

	public ActivationExpression getActivationExpression() {
		return activationExpression;
	}

	public void setActivationExpression(ActivationExpression activationExpression) {
		this.activationExpression = activationExpression;
	}

	/**
	 * The containers directly under this element, in model order; a new list that callers may
	 * extend.
	 */
	public List<ViewContainer> getDirectChildContainer() {
		List<ViewContainer> containers = new ArrayList<>();
		for (ViewElement child : childElements) {
			if (child instanceof ViewContainer) {
				containers.add((ViewContainer) child);
			}
		}
		return containers;
	}

	/**
	 * The navigation flows of the events placed directly on this element, keyed by interId;
	 * null when there are none. Flows of system events are not user steps and are left out.
	 */
	public Map<Integer, NavigationFlow> getDirectChildNavigationFlow() {
		Map<Integer, NavigationFlow> flows = new HashMap<>();
		for (ViewElement child : childElements) {
			if (child instanceof Event && !(child instanceof SystemEvent)) {
				Map<Integer, NavigationFlow> eventFlows = ((Event) child).getNavigationFlowList();
				if (eventFlows != null) {
					flows.putAll(eventFlows);
				}
			}
		}
		return flows.isEmpty() ? null : flows;
	}

	/**
	 * The nearest container above this element, or null when there is none.
	 */
	public ViewContainer getDirectParentContainer() {
		for (ViewElement temp = parentElement; temp != null; temp = temp.getParentElement()) {
			if (temp instanceof ViewContainer) {
				return (ViewContainer) temp;
			}
		}
		return null;
	}
}
