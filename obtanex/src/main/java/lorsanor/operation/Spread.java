/*
 * Spread operation that only tags the inherited type as SPREAD.
 */
package lorsanor.operation;

import lorsanor.androidenum.OperationType;

public class Spread extends Operation {
	
	public Spread(){
		super();
		this.type = OperationType.SPREAD;
	}
}
