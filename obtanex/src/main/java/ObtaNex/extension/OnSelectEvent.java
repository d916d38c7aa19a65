/*
 * Selection event that records its target element, a range and an event type as plain strings
 * rather than resolved objects. The five-argument constructor leaves all three null. Neither
 * constructor sets a trigger element, and each string can be set later through its setter.
 */
package ObtaNex.extension;

import ObtaNex.core.ViewElement;
import ObtaNex.core.ViewElementEvent;

import java.util.List;

public class OnSelectEvent extends ViewElementEvent {

	/**
	 * The target is kept as text only; nothing in this class looks it up as a ViewElement.
	 */
	protected String targetElementstr = null;
	protected String range = null;
	protected String eventType = null;

	public OnSelectEvent(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public OnSelectEvent(String id, String name, int interId, String targetElementstr, String range, String eventType,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);

		this.targetElementstr = targetElementstr;
		this.range = range;
		this.eventType = eventType;
	}

	public String getTargetElementstr() {
		return targetElementstr;
	}

	public void setTargetElementstr(String targetElementstr) {
		this.targetElementstr = targetElementstr;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

}
