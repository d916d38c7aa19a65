/*
 * Click operation: the constructor tags the inherited type as CLICK and stores its argument as the
 * element subtype.
 */
package lorsanor.operation;

import lorsanor.androidenum.OperationType;

public class Click extends Operation {
	private String subtype = null; //element type
	
	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public Click(String reference){
		super();
		this.type = OperationType.CLICK;
		this.subtype = reference;
	}
}
