/*
 * A mutable record of one step: the container in view, the element and event that trigger the
 * step, the navigation flow taken, and the inputs, wait time and list choice to supply. The
 * constructor fills only the first four; the rest stay null or 0 until their setters run.
 */
package ObtaNex.ownExtension;

import ObtaNex.core.Event;
import ObtaNex.core.NavigationFlow;
import ObtaNex.core.ViewContainer;
import ObtaNex.core.ViewElement;
import ObtaNex.extension.Field;

import java.util.Map;

public class StepCarrier {
	private ViewContainer nowContainer = null;
	private ViewElement triggerElement = null;
	private Event triggerEvent = null;
	private NavigationFlow navigaTionFlow = null;
	/**
	 * Null until setInputField is called, so readers must allow for a missing map; the setter
	 * stores the given map itself.
	 */
	private Map<Field,String> inputField = null;
	/**
	 * Both counts default to 0 and accept any int.
	 */
	private int waitTime = 0;
	private int choseList = 0;
	
	public StepCarrier(ViewContainer nowContainer,ViewElement triggerElement,
			Event triggerEvent,NavigationFlow navigaTionFlow){
		this.nowContainer = nowContainer;
		this.triggerElement = triggerElement;
		this.triggerEvent = triggerEvent;
		this.navigaTionFlow = navigaTionFlow;
	}
	
	public ViewContainer getNowContainer() {
		return nowContainer;
	}
	public void setNowContainer(ViewContainer nowContainer) {
		this.nowContainer = nowContainer;
	}
	public ViewElement getTriggerElement() {
		return triggerElement;
	}
	public void setTriggerElement(ViewElement triggerElement) {
		this.triggerElement = triggerElement;
	}
	public Event getTriggerEvent() {
		return triggerEvent;
	}
	public void setTriggerEvent(Event triggerEvent) {
		this.triggerEvent = triggerEvent;
	}
	public NavigationFlow getNavigaTionFlow() {
		return navigaTionFlow;
	}
	public void setNavigaTionFlow(NavigationFlow navigaTionFlow) {
		this.navigaTionFlow = navigaTionFlow;
	}

	public Map<Field, String> getInputField() {
		return inputField;
	}

	public void setInputField(Map<Field, String> inputField) {
		this.inputField = inputField;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	public int getChoseList() {
		return choseList;
	}

	public void setChoseList(int choseList) {
		this.choseList = choseList;
	}
	
	
}
