/*
 * A port of a module, kept both as text references to its module and port definition and as the
 * linked Module and PortDefinition objects. A flag tells input ports from output ports.
 */
package ObtaNex.core;

import java.util.List;

public class Port extends ViewElement {
	
	/**
	 * Defaults to false, so a port counts as output until setInput(true) is called; neither
	 * constructor sets it.
	 */
	protected boolean isInput = false;
	
	protected String moduleUrl = null;
	protected String portDefUrl = null;
	protected Module module = null;
	protected PortDefinition portDef = null;

	public Port(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	/**
	 * Stores only the two reference strings; the module and portDef objects stay null until their
	 * setters run.
	 */
	public Port(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements, String moduleUrl,
			String portDefUrl) {
		super(id, name, interId, parentElement, childElements);
		this.moduleUrl = moduleUrl;
		this.portDefUrl = portDefUrl;
	}
	
	public Module getModule() {
		return module;
	}
	public void setModule(Module module) {
		this.module = module;
	}
	public PortDefinition getPortDef() {
		return portDef;
	}
	public void setPortDef(PortDefinition portDef) {
		this.portDef = portDef;
	}
	public String getModuleUrl() {
		return moduleUrl;
	}
	public void setModuleUrl(String moduleUrl) {
		this.moduleUrl = moduleUrl;
	}
	public String getPortDefUrl() {
		return portDefUrl;
	}
	public void setPortDefUrl(String portDefUrl) {
		this.portDefUrl = portDefUrl;
	}

	public boolean isInput() {
		return isInput;
	}

	public void setInput(boolean isInput) {
		this.isInput = isInput;
	}
	
	

}
