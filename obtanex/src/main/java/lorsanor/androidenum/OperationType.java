package lorsanor.androidenum;

/**
 * @ClassName OperationType
 * @Description 操作类型
 */
public enum OperationType {
	CLICK,SWIPE,SCROLL,LONGPRESS,INPUT,SELECT,TOUCH,
	/**
	 * CUSTOM, SYSTEM and DEFAULT follow the gesture types, so their ordinals depend on the
	 * gestures listed first.
	 */
	DOUBLETAP,PINCH,SPREAD,CUSTOM,SYSTEM,DEFAULT
}
