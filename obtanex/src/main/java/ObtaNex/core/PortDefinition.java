/*
 * A port declaration with a back link to its ModuleDefinition, which starts null and is set only
 * through setModuleDef.
 */
package ObtaNex.core;

import java.util.List;

public class PortDefinition extends ViewElement{
	
	protected ModuleDefinition moduleDef = null;
	
	public PortDefinition(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public ModuleDefinition getModuleDef() {
		return moduleDef;
	}

	public void setModuleDef(ModuleDefinition moduleDef) {
		this.moduleDef = moduleDef;
	}
}
