/*
 * A module definition: its input port definitions, its output port definitions, and the Module
 * instances tied to it, each kept in its own list.
 */
package ObtaNex.core;

import java.util.List;

public class ModuleDefinition extends ViewElement {
	
	/**
	 * All three lists start null. Each add method appends to the current list without creating it,
	 * so the matching setter must run first or the add throws NullPointerException.
	 */
	protected List<PortDefinition> inputPortDefs = null;
	protected List<PortDefinition> outputPortDefs = null;
	protected List<Module> moduleInstances = null;
	
	public ModuleDefinition(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public List<PortDefinition> getInputPortDefs() {
		return inputPortDefs;
	}
	public void setInputPortDefs(List<PortDefinition> inputPortDefs) {
		this.inputPortDefs = inputPortDefs;
	}
	public void addInputPortDef(PortDefinition inputPortDef) {
		this.inputPortDefs.add(inputPortDef);
	}
	public List<PortDefinition> getOutputPortDefs() {
		return outputPortDefs;
	}
	public void setOutputPortDefs(List<PortDefinition> outputPortDefs) {
		this.outputPortDefs = outputPortDefs;
	}
	public void addOutputPortDef(PortDefinition outputPortDef) {
		this.outputPortDefs.add(outputPortDef);
	}
	public List<Module> getModuleInstances() {
		return moduleInstances;
	}
	public void addModuleInstance(Module moduleInstance) {
		this.moduleInstances.add(moduleInstance);
	}
	public void setModuleInstances(List<Module> moduleInstances) {
		this.moduleInstances = moduleInstances;
	}
	
	

}
