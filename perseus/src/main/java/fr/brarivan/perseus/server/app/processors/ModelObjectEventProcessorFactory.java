/*
 * Builds a ModelObjectEventProcessor for a single model object when the request targets a
 * model-object representation inside a project editing context. canHandle has to accept the
 * request before createRepresentationEventProcessor runs, because creation casts the context and
 * extracts both the model id and the object id from the representation id without checking. The
 * factory only holds the collaborators and hands them to each processor, and every processor gets
 * its own subscription manager.
 */
package fr.brarivan.perseus.server.app.processors;

import fr.brarivan.perseus.server.app.data.ProjectEditingContext;
import fr.brarivan.perseus.server.app.properties.PropertyMappingsDefinition;
import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.meta.services.MetamodelRegistry;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.HTMLSanitizer;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.util.ModelEntityToDTO;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;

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
public class ModelObjectEventProcessorFactory implements IRepresentationEventProcessorFactory {

	private final ISubscriptionManagerFactory subscriptionManagerFactory;

	private final MetamodelRegistry mmRegistry;

	private final IModelObjectRepository modelObjectRepository;

	private final MessageSourceAccessor modelAppMessageSourceAccessor;

	private final HTMLSanitizer htmlSanitizer;

	private final IUriProvider uriProvider;

	private final IIconService iconService;

	private final PropertyMappingsDefinition propertyMappingsDefinition;

	private final IHistorySearchService historySearchService;

	private final ICommitSearchService commitSearchService;

	private final ModelEntityToDTO entityToDTO;

	private final IResourceStateRepository resourceStateRepository;

	/**
	 * All twelve dependencies are null-checked here, so incomplete wiring fails when the bean is
	 * built rather than when a processor is first created.
	 */
	public ModelObjectEventProcessorFactory(HTMLSanitizer htmlSanitizer, MetamodelRegistry mmRegistry,
			IModelObjectRepository modelObjectRepository, ISubscriptionManagerFactory subscriptionManagerFactory,
			IUriProvider uriProvider, @Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor msgAccessor,
			IIconService iconService,
			PropertyMappingsDefinition propertyMappingsDefinition, IHistorySearchService historySearchService,
			ICommitSearchService commitSearchService, ModelEntityToDTO entityToDTO,
			IResourceStateRepository resourceStateRepository) {
		this.htmlSanitizer = Objects.requireNonNull(htmlSanitizer);
		this.mmRegistry = Objects.requireNonNull(mmRegistry);
		this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
		this.subscriptionManagerFactory = Objects.requireNonNull(subscriptionManagerFactory);
		// This provider is passed to each processor as its diagram URI provider, which is used
		// when reading an object's diagram.
		this.uriProvider = Objects.requireNonNull(uriProvider);
		this.modelAppMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
		this.iconService = Objects.requireNonNull(iconService);
		this.propertyMappingsDefinition = Objects.requireNonNull(propertyMappingsDefinition);
		this.historySearchService = Objects.requireNonNull(historySearchService);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.entityToDTO = Objects.requireNonNull(entityToDTO);
		this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
	}

	@Override
	public boolean canHandle(IEditingContext editingContext, String representationId) {
		// The cast and both id extractions in createRepresentationEventProcessor depend on these
		// two checks having passed.
		return editingContext instanceof ProjectEditingContext
				&& PerseusRepresentationUtils.isModelObjectRepId(representationId);
	}

	/**
	 * Each call yields a distinct processor with a fresh subscription manager, while the other
	 * collaborators are the instances held by this factory.
	 */
	@Override
	public Optional<IRepresentationEventProcessor> createRepresentationEventProcessor(IEditingContext editingContext,
			String representationId) {
		// Both ids come from the same representation id. The model id selects the model and the
		// object id the object within it, and together they form the key the processor uses to
		// look the object up.
		long modelId = PerseusRepresentationUtils.getModelId(representationId);
		String objectId = PerseusRepresentationUtils.getModelObjectId(representationId);
		// @formatter:off
		IRepresentationEventProcessor modelObjectEventProcessor = new ModelObjectEventProcessor(this.htmlSanitizer,
				this.mmRegistry,
				this.modelObjectRepository,
				modelId,
				objectId,
				this.subscriptionManagerFactory.create(),
				this.uriProvider,
				((ProjectEditingContext) editingContext).getProjectId(),
				this.modelAppMessageSourceAccessor,
				this.iconService,
				this.propertyMappingsDefinition,
				this.historySearchService,
				this.commitSearchService,
				this.entityToDTO,
				this.resourceStateRepository);
		// Constructing the processor already computes its first summary, so this call performs
		// repository and metamodel lookups and can throw if they do; the returned Optional is
		// never empty.
		return Optional.of(modelObjectEventProcessor);
		// @formatter:on
	}

}
