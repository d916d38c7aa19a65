/*
 * Swipe operation configured by the same space-separated format: a direction word plus optional
 * start and end fractions, defaulting to 0.02 and 0.98.
 */
package lorsanor.operation;

import lorsanor.androidenum.Direction;
import lorsanor.androidenum.OperationType;

public class Swipe extends Operation {
	private Direction direction = Direction.LEFT;
	private float start = 0.02f;
	private float end = 0.98f;

	public Swipe(String directionInfo){
		super();
		String[] directionInfos = directionInfo.split(" ");
		String direction = directionInfos[0];
		// Fractions are parsed only for three tokens, so "left 0.5" keeps the defaults;
		// non-numeric fractions throw NumberFormatException.
		if(directionInfos.length == 3){
			this.start = Float.parseFloat(directionInfos[1]);
			this.end = Float.parseFloat(directionInfos[2]);
		}
		this.type = OperationType.SWIPE;
		// Right and down keep start and end as given, while left and up order them descending,
		// e.g. "left 0.1 0.9" becomes start 0.9 and end 0.1.
		if("left".equalsIgnoreCase(direction)){
			this.direction = Direction.LEFT;
			if(start < end){
				float temp = start;
				start = end;
				end = temp;
			}
		}else if("right".equalsIgnoreCase(direction)){
			this.direction = Direction.RIGHT;
		}else if("up".equalsIgnoreCase(direction)){
			this.direction = Direction.UP;
			if(start < end){
				float temp = start;
				start = end;
				end = temp;
			}
		}else if("down".equalsIgnoreCase(direction)){
			this.direction = Direction.DOWN;
		}
	}
	
	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public float getStart() {
		return start;
	}

	public void setStart(float start) {
		this.start = start;
	}

	public float getEnd() {
		return end;
	}

	public void setEnd(float end) {
		this.end = end;
	}	
}
