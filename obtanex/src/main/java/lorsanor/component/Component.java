/*
 * Holds the identifying fields of one UI element, set once in the constructor and exposed only
 * through getters, with no setters. The index arrives as text and is parsed into an int, while the
 * other values are stored as given.
 */
package lorsanor.component;

import lorsanor.androidenum.ComponentType;

/**
 * The component a test step acts on, as read from the test-case XML.
 */
public class Component {

	private String id = null;
	private String name = null;
	private String text = null;
	/**
	 * -1 when the XML gives no index.
	 */
	private int index = -1;
	private ComponentType type = null;
	private String subtype = null;
	private String parenttype = null;

	public Component(String id, String name, String text, String index, ComponentType type, String subtype,
			String parenttype) {
		this.id = id;
		this.name = name;
		this.text = text;
		if (index != null && !"".equals(index.trim())) {
			// Surrounding spaces are trimmed before parsing, so " 3 " becomes 3. Non-numeric text
			// such as "a" throws NumberFormatException out of the constructor.
			this.index = Integer.parseInt(index.trim());
		}
		this.type = type;
		this.subtype = subtype;
		this.parenttype = parenttype;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public int getIndex() {
		return index;
	}

	public ComponentType getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getParenttype() {
		return parenttype;
	}
}
