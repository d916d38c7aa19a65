/*
 * Decides whether a representation request names a model within a project editing context and,
 * when it does, builds a ModelEventProcessor bound to that project and model. The caller is
 * expected to invoke canHandle first, because createRepresentationEventProcessor casts the editing
 * context and parses the representation id without checking either. Every processor receives a
 * freshly created subscription manager. The repositories, services and message accessor it
 * receives are the same instances held by this factory.
 */
package fr.brarivan.perseus.server.app.processors;

import fr.brarivan.perseus.server.app.data.ProjectEditingContext;
import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.repositories.IModelRepository;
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
public class ModelEventProcessorFactory implements IRepresentationEventProcessorFactory {

	private final ISubscriptionManagerFactory subscriptionManagerFactory;

	private final IModelRepository modelRepository;

	private final IIconService iconService;

	private final MessageSourceAccessor modelAppMessageSourceAccessor;

	private final IHistorySearchService historySearchService;

	private final ICommitSearchService commitSearchService;

	private final ModelEntityToDTO entityToDTO;
	private final IResourceStateRepository resourceStateRepository;

	/**
	 * Each dependency is checked with requireNonNull, so a missing bean makes construction fail at
	 * once with a NullPointerException rather than later inside a processor. The qualifier picks
	 * the message accessor bean by that exact name.
	 */
	public ModelEventProcessorFactory(IModelRepository modelRepository, ISubscriptionManagerFactory subscriptionManagerFactory,
			IIconService iconService, @Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor msgAccessor,
			IHistorySearchService historySearchService, ICommitSearchService commitSearchService,
			ModelEntityToDTO entityToDTO, IResourceStateRepository resourceStateRepository) {
		this.subscriptionManagerFactory = Objects.requireNonNull(subscriptionManagerFactory);
		this.modelRepository = Objects.requireNonNull(modelRepository);
		this.iconService = Objects.requireNonNull(iconService);
		this.modelAppMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
		this.historySearchService = Objects.requireNonNull(historySearchService);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.entityToDTO = Objects.requireNonNull(entityToDTO);
		this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
	}

	@Override
	public boolean canHandle(IEditingContext editingContext, String representationId) {
		// Both tests are needed: the first guards the ProjectEditingContext cast made when the
		// processor is created, and the second guards the extraction of the model id from the
		// representation id.
		return editingContext instanceof ProjectEditingContext
				&& PerseusRepresentationUtils.isModelRepId(representationId);
	}

	@Override
	public Optional<IRepresentationEventProcessor> createRepresentationEventProcessor(IEditingContext editingContext,
			String representationId) {
		// A new subscription manager is created on each call, so processors for different models
		// never share subscribers.
		IRepresentationEventProcessor modelEventProcessor = new ModelEventProcessor(
				this.modelRepository,
				((ProjectEditingContext) editingContext).getProjectId(),
				PerseusRepresentationUtils.getModelId(representationId),
				this.subscriptionManagerFactory.create(),
				this.iconService,
				this.modelAppMessageSourceAccessor,
				this.historySearchService,
				this.commitSearchService,
				this.entityToDTO,
				this.resourceStateRepository);
		// The value was just constructed with new and cannot be null, so the returned Optional is
		// always present.
		return Optional.ofNullable(modelEventProcessor);
	}

}
