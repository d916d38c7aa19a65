package ObtaNex.mobileExtension;

/**
 * Enumeration listing the possible types of {@link MobileElementEvent}s in an Android specific tasklist.
 *
 */
public enum MobileElementType { 
	
	/**
	 * Order must stay aligned with MobileElementEvent.eventTypes.
	 */
	CLICK, LONGPRESS, SWIPE, TOUCH, SCROLL, DOUBLETAP, PINCH, SPREAD, CUSTOM, DEFAULT ;
	
	}
