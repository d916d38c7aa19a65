/*
 * Spring component that validates a link-change request and builds an AddDeleteModelLinksOperation
 * for it. create() resolves the project from the editing context and loads the model's assigned
 * global configuration. It then checks that projects with global configuration activated have one
 * for the model, and that the model exists in that project. Last, it picks the project's OSLC
 * linking configuration or the default one; each failed check throws IllegalArgumentException. The
 * repositories, event publisher, clock and factory held here are passed unchanged to each
 * operation.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationHelper;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;
import fr.brarivan.perseus.server.oslc.api.ModelObjectLinkChanges;
import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.api.IModelLockService;

import java.time.Clock;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Holds no per-request state, so one instance can create operations for any number of requests.
 */
@Component
public final class AddDeleteModelLinksOperationFactory implements IAddDeleteModelLinksOperationFactory {

	private final IPerseusFactory perseusFactory;

	private final IGlobalConfService globalConfService;

	private final IOslcLinkingConfigurationService oslcLinkingConfigurationService;

	private final IModelRepository modelRepository;

	private final IMOExtResourceRepository moExtResourceRepository;

	private final IExtResourceRepository extResourceRepository;

	private final ApplicationEventPublisher eventPublisher;

	private final IProjectEditingContextService projectEditingContextService;

	private final Clock clock;

	/**
	 * The clock is the bean qualified microSecondClock and is handed to every operation created.
	 */
	public AddDeleteModelLinksOperationFactory(IGlobalConfService globalConfService,
			IOslcLinkingConfigurationService oslcLinkingConfigurationService, IModelRepository modelRepository,
			IMOExtResourceRepository moExtResourceRepository, IExtResourceRepository extResourceRepository,
			IModelLockService modelLockService, ApplicationEventPublisher eventPublisher,
			IProjectEditingContextService projectEditingContextService, @Qualifier("microSecondClock") Clock clock,
			IPerseusFactory perseusFactory) {
		this.globalConfService = Objects.requireNonNull(globalConfService);
		this.oslcLinkingConfigurationService = Objects.requireNonNull(oslcLinkingConfigurationService);
		this.modelRepository = Objects.requireNonNull(modelRepository);
		this.moExtResourceRepository = Objects.requireNonNull(moExtResourceRepository);
		this.extResourceRepository = Objects.requireNonNull(extResourceRepository);
		this.eventPublisher = Objects.requireNonNull(eventPublisher);
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
		this.clock = Objects.requireNonNull(clock);

		this.perseusFactory = Objects.requireNonNull(perseusFactory);
	}

	/**
	 * Checks run in a fixed order: unknown editing context, then missing global configuration in
	 * an activated project, then unknown model or a model from another project. Example: an absent
	 * model id in an activated project fails on the configuration check when no configuration is
	 * found for it, because the configuration is queried before the model is loaded.
	 */
	@Override
	public AddDeleteModelLinksOperation create(IModelOslcLinksInput input, Collection<ModelObjectLinkChanges> changes)
			throws IllegalArgumentException {
		String projectId = projectEditingContextService.getProjectId(input.editingContextId()) //
				.orElseThrow(() -> new IllegalArgumentException(
						String.format("The editing context with '%s' does not match any project.",
								input.editingContextId())));

		// Checking if model id exist within project
		long modelId = input.modelId();
		// -- Check that the model is assigned to an IExtConfiguration
		Optional<IExtConfiguration> modelAssignedGlobalConf = globalConfService.getModelAssignedGlobalConf(modelId);

		// Outside an activated project a model without configuration is allowed, and the operation
		// then uses the no-config repository queries.
		if (globalConfService.isProjectGlobalConfActivated(projectId) && modelAssignedGlobalConf.isEmpty()) {
			throw new IllegalArgumentException(String.format(
					"The model with id '%d' is within a global configuration project. A global configuration must be assigned to this model first",
					modelId));
		}

		IModel model = modelRepository.findById(modelId).orElseThrow(() -> new IllegalArgumentException(
				String.format("The model with id '%d' does not exist in project with id '%s'", modelId, projectId)));

		// A model found by id but belonging to another project gets the same message as a missing
		// one.
		if (!projectId.equals(model.getProjectId())) {
			throw new IllegalArgumentException(
					String.format("The model with id '%d' does not exist in project with id '%s'", modelId, projectId));
		}

		// When the project has no linking configuration of its own, link types are checked against
		// the default one.
		IOslcLinkingConfigurationHelper oslcLinkingConfiguration = oslcLinkingConfigurationService
				.findOslcConfiguration(projectId)
				.orElseGet(oslcLinkingConfigurationService::getDefaultOslcConfiguration);

		// Change entries naming a different model are rejected by the operation's constructor, not
		// here.
		return new AddDeleteModelLinksOperation(input, model, oslcLinkingConfiguration, moExtResourceRepository,
				extResourceRepository, eventPublisher, clock, modelAssignedGlobalConf, changes, perseusFactory);
	}

}
