/*
 * A module instance in the view model. It holds a text reference to its definition alongside the
 * ModuleDefinition object, plus separate lists of input and output ports. None of these are set by
 * the constructor.
 */
package ObtaNex.core;

import java.util.List;

public class Module extends ViewElement{
	
	protected String moduleDefUrl = null;
	protected ModuleDefinition moduleDef = null;
	protected List<Port> inputPort = null;
	protected List<Port> outputPort = null;
	
	public Module(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public String getModuleDefUrl() {
		return moduleDefUrl;
	}
	public void setModuleDefUrl(String moduleDefUrl) {
		this.moduleDefUrl = moduleDefUrl;
	}
	public ModuleDefinition getModuleDef() {
		return moduleDef;
	}
	public void setModuleDef(ModuleDefinition moduleDef) {
		this.moduleDef = moduleDef;
	}
	public List<Port> getInputPort() {
		return inputPort;
	}
	/**
	 * The port lists start null and are not created here, so setInputPort must supply a list
	 * before this is called; otherwise it throws NullPointerException.
	 */
	public void addInputPort(Port inputPort) {
		this.inputPort.add(inputPort);
	}
	public void setInputPort(List<Port> inputPort) {
		this.inputPort = inputPort;
	}
	public List<Port> getOutputPort() {
		return outputPort;
	}
	/**
	 * Needs a list from setOutputPort first, for the same reason as addInputPort.
	 */
	public void addOutputPort(Port outputPort) {
		this.outputPort.add(outputPort);
	}
	public void setOutputPort(List<Port> outputPort) {
		this.outputPort = outputPort;
	}
	
	
}
