/*
 * Input operation tagged INPUT, carrying the list of values to enter and an optional element
 * subtype string.
 */
package lorsanor.operation;

import java.util.List;

import lorsanor.androidenum.OperationType;
import lorsanor.other.InputValue;

public class Input extends Operation {
	private List<InputValue> valueList = null;
	private String subtype = null; //element type
	
	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public Input(List<InputValue> valueList){
		super();
		this.type = OperationType.INPUT;
		// The list reference is kept as passed, and null is accepted and later returned by
		// getValueList.
		this.valueList = valueList;
	}

	public List<InputValue> getValueList() {
		return valueList;
	}

	public void setValueList(List<InputValue> valueList) {
		this.valueList = valueList;
	}
}
