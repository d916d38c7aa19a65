/*
 * Scroll operation parsed from a space-separated string: a direction word, optionally followed by
 * start and end fractions that default to 0.02 and 0.98.
 */
package lorsanor.operation;

import lorsanor.androidenum.Direction;
import lorsanor.androidenum.OperationType;

public class Scroll extends Operation {
	private Direction direction = Direction.LEFT;
	private float start = 0.02f;
	private float end = 0.98f;

	public Scroll(String directionInfo){
		super();
		String[] directionInfos = directionInfo.split(" ");
		String direction = directionInfos[0];
		// Exactly three tokens are needed to override the defaults; any other count keeps them.
		if(directionInfos.length == 3){
			this.start = Float.parseFloat(directionInfos[1]);
			this.end = Float.parseFloat(directionInfos[2]);
		}
		this.type = OperationType.SCROLL;
		// Left and up swap the pair so start is the larger, e.g. "up 0.2 0.8" gives start 0.8 and
		// end 0.2; an unrecognized word keeps LEFT without swapping.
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
