/*
 * Custom operation tagged CUSTOM, holding a trigger type and a trigger parameter as plain strings
 * that stay null until their setters are called.
 */
package lorsanor.operation;

import lorsanor.androidenum.OperationType;

public class Custom extends Operation {
	private String triggerType = null;
	private String triggerParam = null;
	
	public Custom(){
		super();
		this.type = OperationType.CUSTOM;
	}

	public String getTriggerParam() {
		return triggerParam;
	}

	public void setTriggerParam(String triggerParam) {
		this.triggerParam = triggerParam;
	}

	public String getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}	
}
