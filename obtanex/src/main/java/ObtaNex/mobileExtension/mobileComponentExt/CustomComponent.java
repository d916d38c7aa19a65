/*
 * Defines a MobileComponent that also holds a trigger parameter and a trigger type as plain
 * strings. The constructor only forwards to MobileComponent, so both strings stay null until their
 * setters are called.
 */
package ObtaNex.mobileExtension.mobileComponentExt;

import ObtaNex.core.ViewElement;
import ObtaNex.mobileExtension.MobileComponent;

import java.util.List;

public class CustomComponent extends MobileComponent {

	private String triggerParam = null;
	private String triggerType = null;
	
	public CustomComponent(String id, String name, int interId,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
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
