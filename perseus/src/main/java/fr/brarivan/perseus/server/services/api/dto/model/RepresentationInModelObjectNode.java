package fr.brarivan.perseus.server.services.api.dto.model;

import fr.brarivan.perseus.server.services.api.ITreeNode;

import java.util.Objects;

/**
 * This node refers to a {@link ModelObjectNode} of a representation, from an input model object (a
 * {@link ModelObjectNode}).
 * 
 *
 */
public class RepresentationInModelObjectNode implements ITreeNode {

	/**
	 * ID of the model
	 */
	private final long modelId;

	/**
	 * ID of the "model object" from which the representation was browsed from (i.e. this is the parent node in a tree view)
	 */
	private final String parentId;

	private ModelObjectNode representation;

	public RepresentationInModelObjectNode(long modelId, String parentObjectId, ModelObjectNode representation) {
		// modelId is a primitive long, so this check always passes; only the other two arguments
		// can fail.
		this.modelId = Objects.requireNonNull(modelId);
		this.parentId = Objects.requireNonNull(parentObjectId);
		this.representation = Objects.requireNonNull(representation);
	}

	public long getModelId() {
		return modelId;
	}

	public String getParentId() {
		return parentId;
	}

	public String getId() {
		// prefix with the "rimo" for representation in model object
		return String.format("rimo/%d/%s#%s", this.modelId, parentId, representation.getId());
	}

	public ModelObjectNode getRepresentation() {
		return representation;
	}

	@Override
	public int compareTo(ITreeNode o) {
		// Any other node kind is passed on as null, so the outcome then depends on how
		// ModelObjectNode.compareTo treats null.
		return representation.compareTo(o instanceof RepresentationInModelObjectNode ? ((RepresentationInModelObjectNode)o).representation : null);
	}

}
