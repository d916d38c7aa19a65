/*
 * A UML attribute that may refer to another UML element as its type. Under the three-argument
 * constructor, the type stays null until setType runs.
 */
package ObtaNex.core;

public class UmlAttribute extends UmlElement{

	private UmlElement type = null;

	public UmlAttribute(String id, String name, String packageName, UmlElement type) {
		super(id, name, packageName);
		this.type = type;
	}

	public UmlAttribute(String id, String name, String packageName) {
		super(id, name, packageName);	
	}

	public UmlElement getType() {
		return type;
	}

	public void setType(UmlElement type) {
		this.type = type;
	}

}
