/*
 * Declares model operations: saving into a publish payload, creating a model, listing a project's
 * models, and browsing one model as a tree whose nodes are loaded lazily.
 */
package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.jobs.publish.PublishModelPayload;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectNode;
import fr.brarivan.perseus.server.services.api.dto.model.graphql.CreateModelInput;
import fr.brarivan.perseus.server.services.api.dto.model.graphql.CreateModelSuccessPayload;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface IModelService {

	public PublishModelPayload save(ModelSaveInput modelSaveInput);

	public CreateModelSuccessPayload create(CreateModelInput modelCreateInput);

	/**
	 * includeArchived decides whether archived models appear in the returned list.
	 */
	public List<ModelDTO> getModels(String projectId, boolean includeArchived);

	/**
	 * Children are found by the key of their parent tree node, while roots need only the model id.
	 */
	public Stream<? extends ITreeNode> getChildren(long modelId, String treeNodeKey);

	public Stream<? extends ITreeNode> getRoots(long modelId);

	/**
	 * The Optional allows for an element id with no matching object.
	 */
	public Optional<ModelObjectNode> getModelObject(long modelId, String elementId);
}
