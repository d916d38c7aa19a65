/*
 * A domain element that links a UML classifier to a DataBinding stored as its target. Both links
 * are optional and start null under the short constructor.
 */
package ObtaNex.core;

public class DomainConcept extends DomainElement{
	private UmlElement classifier = null;
	private DataBinding target = null;

	public DomainConcept(String id, String name, int interId) {
		super(id, name, interId);
	}
	public DomainConcept(String id, String name, int interId, UmlElement classifier, DataBinding target) {
		super(id, name, interId);
		this.classifier = classifier;
		this.target = target;
	}


	public UmlElement getClassifier() {
		return classifier;
	}
	public void setClassifier(UmlElement classifier) {
		this.classifier = classifier;
	}
	/**
	 * Reads the target field; the databind accessor names and the field name refer to the same
	 * link.
	 */
	public DataBinding getDatabind() {
		return target;
	}
	public void setDatabind(DataBinding databind) {
		this.target = databind;
	}

}
