/*
 * A UML element for a primitive type that adds nothing to UmlElement.
 */
package ObtaNex.core;

public class PrimitiveType extends UmlElement{

	public PrimitiveType(String id, String name, String packageName) {
		super(id, name, packageName);
	}

}
