/*
 * System operation tagged SYSTEM with one string system type; in this package the class name hides
 * java.lang.System.
 */
package lorsanor.operation;

import lorsanor.androidenum.OperationType;

public class System extends Operation {
	private String systemType = null;
	public System(){
		super();
		this.type = OperationType.SYSTEM;
	}
	public String getSystemType() {
		return systemType;
	}
	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}	
}
