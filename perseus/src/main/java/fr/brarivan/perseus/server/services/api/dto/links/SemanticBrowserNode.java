package fr.brarivan.perseus.server.services.api.dto.links;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/*
 * This is the base class for the three different types of nodes of a semantic
 * browser tree/forest:
 * - Category: groups nodes to give more structure to the incoming/outgoing pannels of a semantic browser
 * - ObjectRef: a reference to another model object
 * - Primitive: a leaf node holding a value
 * 
 * Empty fields are left out of the JSON output.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ 
	// The short names "C", "O" and "P" are written to the "type" property and used to pick the
	// subclass when reading; changing them breaks existing JSON.
	@JsonSubTypes.Type(value = Category.class, name="C"),
	@JsonSubTypes.Type(value = ObjectRef.class, name="O"),
	@JsonSubTypes.Type(value = Primitive.class, name="P")
}) 
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public abstract class SemanticBrowserNode {

	/**
	 * The children links of this node.
	 */
	private List<SemanticBrowserNode> children;

	/**
	 * Returns a list of child nodes of this node.
	 * 
	 * @return a list of child nodes of this node.
	 */
	public List<SemanticBrowserNode> getChildren() {
		// May be null until ensureChildren or setChildren is called.
		return children;
	}

	// Creates the list lazily, so callers can add children without a null check; an existing list,
	// even one set from outside, is kept.
	public List<SemanticBrowserNode> ensureChildren() {
		if (getChildren() == null) {
			this.children = new ArrayList<SemanticBrowserNode>();
		}
		return getChildren();
	}

	/**
	 * Sets the value of the '
	 * {@link fr.brarivan.perseus.server.services.api.dto.links.SemanticBrowserNode#getChildren()
	 * <em>Children</em>}' reference list.
	 * 
	 * @param children
	 *            the new value of the '
	 *            {@link fr.brarivan.perseus.server.services.api.dto.links.SemanticBrowserNode#getChildren()
	 *            children nodes}' reference list.
	 * @see fr.brarivan.perseus.server.services.api.dto.links.SemanticBrowserNode#getChildren()
	 */
	public void setChildren(List<SemanticBrowserNode> children) {
		this.children = children;
	}

	public abstract void accept(ISemanticBrowserVisitor visitor);

}
