/*
 * A UML class that holds its attributes in a list; both constructors make that list non-null,
 * creating an empty one when none is given.
 */
package ObtaNex.core;

import java.util.ArrayList;
import java.util.List;

public class UmlClass extends UmlElement{
	
	private List<UmlAttribute> attributesList = null;
	
	public UmlClass(String id, String name, String packageName) {
		super(id, name, packageName);
		setAttributesList(new ArrayList<UmlAttribute>());
	}

	public UmlClass(String id, String name, String packageName, ArrayList<UmlAttribute> list) {
		super(id, name, packageName);
		if (list == null)
			list = new ArrayList<UmlAttribute>();
		setAttributesList(list);
	}

	public List<UmlAttribute> getAttributesList() {
		return attributesList;
	}

	public void setAttributesList(List<UmlAttribute> attributesList) {
		this.attributesList = attributesList;
	}
	
	/**
	 * Skips an attribute the list already contains by equals, so adding the same one twice keeps a
	 * single entry. This needs a non-null list, which setAttributesList could replace with null.
	 */
	public void addAttribute(UmlAttribute attribute) {
		if(!attributesList.contains(attribute))
			attributesList.add(attribute);
	}
	
}
