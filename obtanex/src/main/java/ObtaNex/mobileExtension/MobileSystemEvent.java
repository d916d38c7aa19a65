package ObtaNex.mobileExtension;

import ObtaNex.core.SystemEvent;
import ObtaNex.core.ViewElement;

import java.util.List;

/**
 * {@link SystemEvent} with a {@link MobileSystemType}.
 * Extension of the {@link SystemEvent} class. 
 *
 */
public class MobileSystemEvent extends SystemEvent{

	private MobileSystemType mobileSystemEventType = null; 
	
	/**
	 * Constructor for the {@link MobileSystemEvent} class.
	 * 
	 * @param id element ID 
	 * @param name element name 
	 * @param interId ID of the following {@link InteractionFlowExpression}
	 * @param systemEventTypeStr UML type string representation: java.lang.String 
	 * @param mobileSystemEventTypeStr name of the enum type
	 * @param parentElement {@link ViewElement} containing this {@link SystemEvent}
	 * @param childElements list of contained {@link ViewElement}s
	 */
	public MobileSystemEvent(String id, String name, int interId, String systemEventTypeStr, String mobileSystemEventTypeStr,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, systemEventTypeStr, parentElement, childElements);
		
		// A null mobileSystemEventTypeStr throws NullPointerException in this switch.
		switch (mobileSystemEventTypeStr){
		// Both constructors map "ext:WiFiEvent" to the WiFi connection type.
		case "ext:WiFiEvent":
			this.mobileSystemEventType = MobileSystemType.CONECTION_WIFI;
			break;
			case "ext:BatteryEvent":
				this.mobileSystemEventType = MobileSystemType.BATTREY;
				break;
			case "ext:StorageEvent":
				this.mobileSystemEventType = MobileSystemType.STORAGE;
				break;
			case "ext:ConnectionEvent":
				this.mobileSystemEventType = MobileSystemType.CONECTION;
				break;
			case "ext:SensorEvent":
				this.mobileSystemEventType = MobileSystemType.SENSOR;
				break;
			case "ext:NotificationEvent":
				this.mobileSystemEventType = MobileSystemType.NOTIFICATION;
				break;
				
				// Unknown strings become DEFAULT, so the field is never left null after
				// construction.
				default:
					this.mobileSystemEventType = MobileSystemType.DEFAULT;
		}
	}

	/**
	 * Constructor for the {@link MobileSystemEvent} class with a trigger element.
	 * 
	 * @param id element ID 
	 * @param name element name 
	 * @param interId ID of the following {@link InteractionFlowExpression}
	 * @param systemEventTypeStr UML type string representation: java.lang.String 
	 * @param mobileSystemEventTypeStr name of the enum type
	 * @param parentElement {@link ViewElement} containing this {@link SystemEvent}
	 * @param childElements list of contained {@link ViewElement}s
	 * @param triggerElement {@link ViewElement} triggering this {@link SystemEvent}
	 */
	public MobileSystemEvent(String id, String name, int interId, String systemEventTypeStr,
			String mobileSystemEventTypeStr, ViewElement parentElement, List<ViewElement> childElements,
			ViewElement triggerElement) {
		super(id, name, interId, systemEventTypeStr, parentElement, childElements, triggerElement);
		// Mirrors the other constructor's mapping, and also throws on a
		// null type string.
		switch (mobileSystemEventTypeStr){
			case "ext:WiFiEvent":
				this.mobileSystemEventType = MobileSystemType.CONECTION_WIFI;
				break;
			case "ext:BatteryEvent":
				this.mobileSystemEventType = MobileSystemType.BATTREY;
				break;
			case "ext:StorageEvent":
				this.mobileSystemEventType = MobileSystemType.STORAGE;
				break;
			case "ext:ConnectionEvent":
				this.mobileSystemEventType = MobileSystemType.CONECTION;
				break;
			case "ext:SensorEvent":
				this.mobileSystemEventType = MobileSystemType.SENSOR;
				break;
			case "ext:NotificationEvent":
				this.mobileSystemEventType = MobileSystemType.NOTIFICATION;
				break;
				
				default:
					this.mobileSystemEventType = MobileSystemType.DEFAULT;
		}
	}

	public MobileSystemType getMobileSystemEventType() {
		return mobileSystemEventType;
	}

	public void setMobileSystemEventType(MobileSystemType mobileSystemEventType) {
		this.mobileSystemEventType = mobileSystemEventType;
	}
	
	
}
