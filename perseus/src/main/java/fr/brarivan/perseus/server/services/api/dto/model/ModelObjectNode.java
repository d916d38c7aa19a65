package fr.brarivan.perseus.server.services.api.dto.model;

import fr.brarivan.perseus.server.services.api.ITreeNode;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A model object as a node of the explorer tree. It knows the metaclasses of its children, so that a
 * tree can tell whether the node has visible children without loading them. Nodes are ordered by label
 * (case-insensitive), then by id; a node comes before a missing one.
 */
public class ModelObjectNode implements ITreeNode, IModelObjectNode {

	private static final Comparator<ModelObjectNode> ORDER = Comparator
			.comparing(ModelObjectNode::getLabel, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
			.thenComparing(ModelObjectNode::getId, Comparator.nullsLast(Comparator.naturalOrder()));

	private final Collection<Long> childrenTypes;
	private long modelId;
	private String id;
	private String parentId;
	private String label;
	private long metaclassId;
	private String iconHash;

	public ModelObjectNode(Collection<Long> childrenTypes) {
		this.childrenTypes = childrenTypes == null ? List.of() : childrenTypes;
	}

	/**
	 * @return the uids of the metaclasses of the children of this node
	 */
	public Collection<Long> getChildrenTypes() {
		return childrenTypes;
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public long getMetaclassId() {
		return metaclassId;
	}

	public void setMetaclassId(long metaclassId) {
		this.metaclassId = metaclassId;
	}

	public String getIconHash() {
		return iconHash;
	}

	public void setIconHash(String iconHash) {
		this.iconHash = iconHash;
	}

	@Override
	public int compareTo(ITreeNode o) {
		if (o instanceof ModelObjectNode other) {
			return ORDER.compare(this, other);
		}
		// other kinds of nodes (and null) come after model objects
		return -1;
	}

	@Override
	public int hashCode() {
		return Objects.hash(modelId, id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ModelObjectNode other && modelId == other.modelId && Objects.equals(id, other.id);
	}

}
