/*
 * Creates the model-object snapshot processors used when a representation is opened within a
 * commit. canHandle accepts only a CommitEditingContext together with a representation id
 * recognized as a model-object id. Creation reads the model id and object id from the
 * representation id, and the project and commit ids from the context. It then hands each new
 * processor the shared services plus its own subscription manager.
 */
package fr.brarivan.perseus.server.app.processors;

import fr.brarivan.perseus.server.app.data.CommitEditingContext;
import fr.brarivan.perseus.server.app.data.FullCommitID;
import fr.brarivan.perseus.server.app.properties.PropertyMappingsDefinition;
import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.meta.services.MetamodelRegistry;
import fr.brarivan.perseus.server.services.HTMLSanitizer;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessor;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessorFactory;
import org.eclipse.sirius.components.collaborative.api.ISubscriptionManagerFactory;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;

@Service
public class ModelObjectSnapshotEventProcessorFactory implements IRepresentationEventProcessorFactory {

	private final ISubscriptionManagerFactory subscriptionManagerFactory;

	private final MetamodelRegistry mmRegistry;

	private final ICommitSearchService commitSearchService;

	private final IModelSnapshotSearchService modelSnapshotSearchService;

	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;

	private final MessageSourceAccessor modelAppMessageSourceAccessor;

	private final HTMLSanitizer htmlSanitizer;

	private final IUriProvider uriProvider;

	private final IIconService iconService;

	private final PropertyMappingsDefinition propertyMappingsDefinition;

	public ModelObjectSnapshotEventProcessorFactory(HTMLSanitizer htmlSanitizer, MetamodelRegistry mmRegistry,
			ICommitSearchService commitSearchService, IModelSnapshotSearchService modelSnapshotSearchService,
			IModelObjectSnapshotSearchService modelObjectSnapshotSearchService,
			ISubscriptionManagerFactory subscriptionManagerFactory, IUriProvider uriProvider,
			@Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor msgAccessor,  IIconService iconService,
			PropertyMappingsDefinition propertyMappingsDefinition) {

		this.htmlSanitizer = Objects.requireNonNull(htmlSanitizer);
		this.mmRegistry = Objects.requireNonNull(mmRegistry);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.modelSnapshotSearchService = Objects.requireNonNull(modelSnapshotSearchService);
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
		this.subscriptionManagerFactory = Objects.requireNonNull(subscriptionManagerFactory);
		this.uriProvider = Objects.requireNonNull(uriProvider);
		this.modelAppMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
		this.iconService = Objects.requireNonNull(iconService);
		this.propertyMappingsDefinition = Objects.requireNonNull(propertyMappingsDefinition);
	}

	@Override
	public boolean canHandle(IEditingContext editingContext, String representationId) {
		// Both conditions must hold; a model-object id under any other editing context type is
		// rejected.
		return editingContext instanceof CommitEditingContext
				&& PerseusRepresentationUtils.isModelObjectRepId(representationId);
	}

	@Override
	public Optional<IRepresentationEventProcessor> createRepresentationEventProcessor(IEditingContext editingContext,
			String representationId) {
		// The type is checked again so that a direct call with another context type returns empty
		// instead of failing on the cast.
		if (editingContext instanceof CommitEditingContext commitEditingContext) {
			FullCommitID fullCommitId = commitEditingContext.getFullCommitId();
			long modelId = PerseusRepresentationUtils.getModelId(representationId);
			String objectId = PerseusRepresentationUtils.getModelObjectId(representationId);
			// The project id comes from the commit context, not from the representation id, so the
			// object is always looked up in the context's project.
			BasicModelObjectID moID = new BasicModelObjectID(fullCommitId.projectId(), modelId, objectId);
			// Each processor gets a fresh subscription manager, because the processor disposes it
			// in its own dispose. Construction computes the summary right away, so an unknown
			// commit makes this call throw instead of returning an empty Optional.
			IRepresentationEventProcessor modelObjectEventProcessor = new ModelObjectSnapshotEventProcessor(
					moID, fullCommitId.commitId(), this.htmlSanitizer, this.mmRegistry, this.commitSearchService,
					this.modelSnapshotSearchService, this.modelObjectSnapshotSearchService,
					this.subscriptionManagerFactory.create(), this.uriProvider, this.modelAppMessageSourceAccessor,
					this.iconService, this.propertyMappingsDefinition);

			return Optional.of(modelObjectEventProcessor);
		}
		return Optional.empty();
	}

}
