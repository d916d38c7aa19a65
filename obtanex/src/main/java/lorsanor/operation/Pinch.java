/*
 * Pinch operation that only tags the inherited type as PINCH.
 */
package lorsanor.operation;

import lorsanor.androidenum.OperationType;

public class Pinch extends Operation {
	
	public Pinch(){
		super();
		this.type = OperationType.PINCH;
	}
}
