/*
 * Builds edit-page URIs under /projects/{projectId}/edit/ for model objects and models. An object
 * id yields a path ending in {modelId}-{objectId}, while a model id or a model yields one ending
 * in {modelId}; a model is first wrapped in a BasicModelID from its project id and uid. Only the
 * SOURCE kind is accepted, and canHandle checks the same kind and types.
 */
package fr.brarivan.perseus.server.util;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.services.api.model.BasicModelID;
import fr.brarivan.perseus.server.services.api.model.IModelID;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import java.net.URI;
import java.util.Objects;

import org.springframework.web.util.UriBuilderFactory;

public class SourceUriProvider implements IUriProvider {

	private final UriBuilderFactory oslcUriBuilderFactory;

	public SourceUriProvider(UriBuilderFactory oslcUriBuilderFactory) {
		this.oslcUriBuilderFactory = Objects.requireNonNull(oslcUriBuilderFactory);
	}

	@Override
	public URI getURI(Object o, UriKind kind) {
		URI result = null;
		// Object ids are tested first; for example project p1, model 7, object 42 gives
		// /projects/p1/edit/7-42.
		if (o instanceof IModelObjectID) {
			IModelObjectID id = (IModelObjectID)o;
			result = oslcUriBuilderFactory.builder()
				.path("/projects/{projectId}/edit/{modelId}-{objectId}")
				.build(id.getProjectId(), id.getModelId(), id.getObjectId());
		} else if (o instanceof IModelID) {
			IModelID modelID = (IModelID)o;
			result = oslcUriBuilderFactory.builder()
				.path("/projects/{projectId}/edit/{modelId}")
				.build(modelID.getProjectId(), modelID.getModelId());
		} else if (o instanceof IModel) {
			IModel m = (IModel)o;
			IModelID basicModelID = new BasicModelID(m.getProjectId(), m.getUid());
			result =  oslcUriBuilderFactory.builder()
				.path("/projects/{projectId}/edit/{modelId}")
				.build(basicModelID.getProjectId(), basicModelID.getModelId());
		} else {
			throw new IllegalArgumentException();
		}
		// The kind is checked only after the URI is built, so a supported object with any other
		// kind still ends in IllegalArgumentException.
		if (!UriKind.SOURCE.equals(kind)) {
			throw new IllegalArgumentException();
		}
		return result;
	}

	public boolean canHandle(Object o, UriKind kind) {
		return UriKind.SOURCE.equals(kind) && isSupported(o);
	}

	private boolean isSupported(Object o) {
		return o instanceof IModelObjectID
			|| o instanceof IModel
			|| o instanceof IModelID;
	}

}
