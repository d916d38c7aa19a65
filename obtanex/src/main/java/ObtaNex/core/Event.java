/*
 * Base model element for events. It records the triggering element, the interaction flows the
 * event leads to, and an optional expression over those flows. The language and body accessors
 * delegate to that expression, and the setters create it on first use, so callers can set text
 * without building one. Flows keep insertion order, and the first one is reported as the default.
 */
package ObtaNex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Event extends ViewElement {

	protected ViewElement triggerElement = null;
	protected List<InteractionFlow> flowList = null;
	protected Expression interactionFlowExpression = null;

	public Event(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements, 
			ViewElement triggerElement) {
		super(id, name, interId, parentElement, childElements);
		this.triggerElement = triggerElement;
	}

	public Event(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public ViewElement getTriggerElement() {
		return triggerElement;
	}

	public void setTriggerElement(ViewElement triggerElement) {
		this.triggerElement = triggerElement;
	}
	
	/*
	 * caculate a event's container
	 */
	public ViewContainer getTriggerViewContainer() {
		ViewContainer triggerContainer = null;
		// Walks up from the trigger through parent links and returns the first element that is a
		// ViewContainer, starting with the trigger itself. For example, a trigger T whose parent P
		// is not a container and whose grandparent C is a container yields C. Returns null when
		// the trigger is null or no container is found.
		for (ViewElement temp = triggerElement; temp != null; temp = temp.getParentElement()) {
			if (ViewContainer.class.isAssignableFrom(temp.getClass())) {
				triggerContainer = (ViewContainer) temp;
				break;
			}
		}
		return triggerContainer;
	}
	
	public ViewContainer getTargetViewContainer() {
		return null;
	}
	
	public Expression getInteractionFlowExpression() {
		return interactionFlowExpression;
	}

	public void setInteractionFlowExpression(Expression interactionFlowExpression) {
		this.interactionFlowExpression = interactionFlowExpression;
	}
	
	/**
	 * Returns null while no expression exists; the getters never create one, unlike the setters.
	 */
	public String getLanguage() {
		if (interactionFlowExpression==null)
			return null;
		return interactionFlowExpression.getLanguage();
	}

	public void setLanguage(String language) {
		createExpressionifnoexist();
		this.interactionFlowExpression.setLanguage(language);
	}

	public String getBody() {
		if (interactionFlowExpression==null)
			return null;
		return interactionFlowExpression.getBody();
	}

	public void setBody(String body) {
		createExpressionifnoexist();
		this.interactionFlowExpression.setBody(body);
	}
	
	private void createExpressionifnoexist() {
		if (this.interactionFlowExpression==null) {
			// The new expression has language JAVA and this event as parent, so calling setBody
			// alone yields a Java expression.
			this.interactionFlowExpression = new InteractionFlowExpression(null, null, "JAVA", null, 0, this, null);
		}
	}

	public List<InteractionFlow> getFlowList() {
		return flowList;
	}

	public void setFlowList(List<InteractionFlow> flowList) {
		this.flowList = flowList;
	}

	/**
	 * Returns the id of the first flow added, or null when the list is unset or empty.
	 */
	public String getDefaultFlow() {
		if (flowList== null||flowList.isEmpty())
			return null;
		else
			return flowList.get(0).getId();
	}

	/**
	 * Keeps only NavigationFlow entries, keyed by interId; two flows sharing an interId collapse
	 * to the later one.
	 */
	public Map<Integer, NavigationFlow> getNavigationFlowList() {
		Map<Integer, NavigationFlow> navigationFlows = new HashMap<>();
		if (this.flowList!=null)
			for (InteractionFlow flow:flowList)
				if (flow instanceof NavigationFlow)
					navigationFlows.put(flow.getInterId(), (NavigationFlow) flow);
		// Returns null instead of an empty map when there are no navigation flows, so callers must
		// null-check the result.
		return navigationFlows.isEmpty()?null:navigationFlows;
	}
	
	/**
	 * Creates the list lazily, so flowList stays null until the first add; duplicates are not
	 * filtered out.
	 */
	public void addFlow(InteractionFlow flow) {
		if (this.flowList==null)
			this.flowList= new ArrayList<>();
		this.flowList.add(flow);
	}
	
	public Map<Integer, NavigationFlow> getReachableNavigationFlow() {
		return null; 
	}
	
}
