/*
 * Maps an event type name from the model to a MobileElementType stored on the event. The
 * constructor first builds the ViewElementEvent base, then runs the same lookup as
 * setEventTypeByStr, so the type is never left null after construction.
 */
package ObtaNex.mobileExtension;

import ObtaNex.core.ViewElement;
import ObtaNex.core.ViewElementEvent;

import java.util.List;

/**
 * {@link ViewElementEvent} with a mobile specific {@link MobileElementType}.
 * Extension of the {@link ViewElementEvent} class.
 *
 */
public class MobileElementEvent extends ViewElementEvent {
	
	/**
	 * The constructor body overwrites this null; only a later setEventType(null) can make it null
	 * again.
	 */
	private MobileElementType eventType = null;
		
	// index-aligned with MobileElementType.values()
	protected final static String[] eventTypes = {"ext:ClickEvent", "ext:LongPressEvent", "ext:SwipeEvent",
		"ext:TouchEvent", "ext:ScrollEvent", "ext:DoubleTapEvent", "ext:PinchEvent", "ext:SpreadEvent", 
		"ext:IFMLCustomEvent", "ext:MobileElementEvent"};


	public MobileElementEvent(String id, String name, String typeName, int interId, 
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
		setEventTypeByStr(typeName);
	}


	public MobileElementType getEventType() {
		return eventType;
	}


	public void setEventType(MobileElementType eventType) {
		this.eventType = eventType;
	}
	
	/**
	 * A null name, or one that matches no entry, yields DEFAULT.
	 */
	public void setEventTypeByStr(String eventName) {
		if (eventName == null){
			this.eventType = MobileElementType.DEFAULT;
		} else {
			for (int i = 0; i < eventTypes.length; i++){
				// A name matches if it equals an entry ignoring case or contains it. The scan goes
				// in table order and the first hit wins, so "ext:SwipeEvent" stops at index 2 and
				// gives SWIPE.
				if (eventName.equalsIgnoreCase(eventTypes[i]) || (eventName.contains(eventTypes[i]))){
					eventType = MobileElementType.values()[i];
					return;
				}
			}
			eventType = MobileElementType.DEFAULT;
		}
		
	}
	
	
}
