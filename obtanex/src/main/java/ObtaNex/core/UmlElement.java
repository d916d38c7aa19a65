package ObtaNex.core;

/**
 * An element of the UML model that parameter types point to.
 */
public class UmlElement {

	protected String id = null;
	protected String name = null;
	protected String packageName = null;

	public UmlElement(String id, String name, String packageName) {
		this.id = id;
		this.name = name;
		this.packageName = packageName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
