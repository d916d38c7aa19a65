/*
 * A domain element shaped like DomainConcept, but at the level of one feature. It links a UML
 * structure feature to a VisualizationAttribute target, and either link may stay null until its
 * setter runs.
 */
package ObtaNex.core;

public class DomainFeature extends DomainElement{
	private UmlElement structureFeature = null;
	private VisualizationAttribute target = null;
	
	/**
	 * Leaves both the structure feature and the target null, for the setters to fill later.
	 */
	public DomainFeature(String id, String name, int interId) {
		super(id, name, interId);
	}
	
	public DomainFeature(String id, String name, int interId, UmlElement structureFeature, VisualizationAttribute target) {
		super(id, name, interId);
		this.structureFeature = structureFeature;
		this.target = target;
	}

	public UmlElement getStructureFeature() {
		return structureFeature;
	}

	public void setStructureFeature(UmlElement structureFeature) {
		this.structureFeature = structureFeature;
	}

	public VisualizationAttribute getTarget() {
		return target;
	}

	public void setTarget(VisualizationAttribute target) {
		this.target = target;
	}
}
