/*
 * An event carrying a SystemEventType, which both constructors parse from a string key. After
 * construction, the type can be replaced directly through its setter.
 */
package ObtaNex.core;

import java.util.List;

public class SystemEvent extends Event{
	
	protected SystemEventType systemEventType = null;

	public SystemEvent(String id, String name, int interId, String systemEventTypeStr, ViewElement parentElement, List<ViewElement> childElements){
		super(id, name, interId, parentElement, childElements);
		// Matches exact, case-sensitive keys, so any other text, such as "Time", falls to TIME. A
		// null string throws NullPointerException, because a switch on a String dereferences it.
		switch (systemEventTypeStr) {
		case "time":
			this.systemEventType = SystemEventType.TIME;
			break;
		case "specialCondition":
			this.systemEventType = SystemEventType.SPECIALCONDITION;
			break;
		case "actionCompletion":
			this.systemEventType = SystemEventType.ACTIONCOMPLETION;
			break;
		default:
			this.systemEventType = SystemEventType.TIME;
			break;
		}
	}

	/**
	 * Uses the same string mapping as the other constructor, but also records the trigger element
	 * through the Event constructor.
	 */
	public SystemEvent(String id, String name, int interId, String systemEventTypeStr, ViewElement parentElement, List<ViewElement> childElements, ViewElement triggerElement) {
		super(id, name, interId, parentElement, childElements, triggerElement);
		switch (systemEventTypeStr) {
		case "time":
			this.systemEventType = SystemEventType.TIME;
			break;
		case "specialCondition":
			this.systemEventType = SystemEventType.SPECIALCONDITION;
			break;
		case "actionCompletion":
			this.systemEventType = SystemEventType.ACTIONCOMPLETION;
			break;
		default:
			this.systemEventType = SystemEventType.TIME;
			break;
		}
	}

	public SystemEventType getSystemEventType() {
		return systemEventType;
	}

	public void setSystemEventType(SystemEventType systemEventType) {
		this.systemEventType = systemEventType;
	}
	
}
