/*
 * Object-search delegate that resolves model-object ids inside live project contexts by asking the
 * model service. canHandle limits it to project editing contexts and to ids the representation
 * utilities recognise. getObject splits the id into a model id and an object id to fetch the
 * object.
 */
package fr.brarivan.perseus.server.app.services.search;

import fr.brarivan.perseus.server.app.data.ProjectEditingContext;
import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.services.api.IModelService;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IObjectSearchServiceDelegate;
import org.springframework.stereotype.Component;

/**
 * Finds the ModelObjectNode of a live project by the id its identity delegate gives it (model id and object id).
 */
@Component
public class ModelObjectNodeObjectSearchServiceDelegate implements IObjectSearchServiceDelegate {

	private final IModelService modelService;

	public ModelObjectNodeObjectSearchServiceDelegate(IModelService modelService) {
		this.modelService = Objects.requireNonNull(modelService);
	}

	@Override
	public boolean canHandle(IEditingContext editingContext, String objectId) {
		return editingContext instanceof ProjectEditingContext && PerseusRepresentationUtils.isModelObjectRepId(objectId);
	}

	@Override
	public Optional<Object> getObject(IEditingContext editingContext, String objectId) {
		// The editing context argument is not consulted; the object comes from the model service
		// alone, keyed by the two parts of the id.
		return this.modelService.getModelObject(PerseusRepresentationUtils.getModelId(objectId), PerseusRepresentationUtils.getModelObjectId(objectId)).map(Object.class::cast);
	}

}
