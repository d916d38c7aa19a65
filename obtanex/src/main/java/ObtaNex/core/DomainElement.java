package ObtaNex.core;

/**
 * An element of the IFML domain model, which links UML elements to the view.
 */
public class DomainElement {

	protected String id = null;
	protected String name = null;
	protected int interId = 0;

	public DomainElement(String id, String name, int interId) {
		this.id = id;
		this.name = name;
		this.interId = interId;
	}

	public int getInterId() {
		return interId;
	}
}
