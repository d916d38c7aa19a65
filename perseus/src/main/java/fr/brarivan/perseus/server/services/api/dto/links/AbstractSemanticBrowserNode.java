/*
 * Base type for nodes of a JSON-serialized tree; each node holds an optional list of children and
 * accepts a visitor.
 */
package fr.brarivan.perseus.server.services.api.dto.links;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson writes a type property whose code C, O or P selects Category, ObjectRef or Primitive on
 * read; NON_EMPTY drops null or empty children.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = Category.class, name = "C"),
		@JsonSubTypes.Type(value = ObjectRef.class, name = "O"),
		@JsonSubTypes.Type(value = Primitive.class, name = "P") }) // All possible nodes type
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public abstract class AbstractSemanticBrowserNode {

	private List<AbstractSemanticBrowserNode> children;

	public List<AbstractSemanticBrowserNode> getChildren() {
		return children;
	}

	// Creates the list on first use, so callers can add children without a null check; later calls
	// return that same list.
	public List<AbstractSemanticBrowserNode> ensureChildren() {
		if (this.getChildren() == null) {
			this.children = new ArrayList<>();
		}
		return this.getChildren();
	}

	public void setChildren(List<AbstractSemanticBrowserNode> children) {
		this.children = children;
	}

	/** Invokes the <code>visit</code> appropriate method. */
	public abstract void accept(ISemanticBrowserVisitor visitor);

}
