package lorsanor.androidenum;

/**
 * @ClassName Direction
 * @Description 滑动、滚动方向
 */
public enum Direction {
	/**
	 * Four directions shared by swipe and scroll operations.
	 */
	UP,DOWN,LEFT,RIGHT	
}
