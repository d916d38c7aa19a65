/*
 * Double-tap operation that only tags the inherited type as DOUBLETAP.
 */
package lorsanor.operation;

import lorsanor.androidenum.OperationType;

public class DoubleTap extends Operation {
	
	public DoubleTap(){
		super();
		this.type = OperationType.DOUBLETAP;
	}
}
