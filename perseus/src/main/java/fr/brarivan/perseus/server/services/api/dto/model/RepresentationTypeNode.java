/*
 * Tree node that groups representations of one type under a parent model object. The node is
 * identified by the parent's model uid, the parent uid and the type name, all of which must be
 * non-null when the node is constructed.
 */
package fr.brarivan.perseus.server.services.api.dto.model;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.services.api.ITreeNode;

import java.util.List;
import java.util.Objects;

public class RepresentationTypeNode implements ITreeNode {

	private final ModelObjectID parentId;

	private final String name;

	private List<IModelObjectNode> representations;

	public RepresentationTypeNode(ModelObjectID parentId, String name, List<IModelObjectNode> representations) {
		this.parentId = Objects.requireNonNull(parentId);
		this.name = Objects.requireNonNull(name);
		this.representations = Objects.requireNonNull(representations);
	}

	public long getModelId() {
		return parentId.getModelUid();
	}

	public String getParentId() {
		return parentId.getUid();
	}

	/**
	 * For example, model uid 7, parent "abc" and name "Diagrams" give "repr/7/abc#Diagrams".
	 */
	public String getId() {
		return String.format("repr/%d/%s#%s", this.getModelId(), this.getParentId(), this.name);
	}

	public String getName() {
		return name;
	}

	public List<IModelObjectNode> getRepresentations() {
		return representations;
	}

	@Override
	public int compareTo(ITreeNode o) {
		// Two RepresentationTypeNodes are ordered by the natural string order of their names
		// alone.
		return name.compareTo(o instanceof RepresentationTypeNode ? ((RepresentationTypeNode)o).name : null);
	}
}
