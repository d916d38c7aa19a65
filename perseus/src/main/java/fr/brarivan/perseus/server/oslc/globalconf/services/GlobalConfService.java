/*
 * Keeps the per-project global configuration rules. A project counts as activated once a project
 * record exists for it. Each account can then select a current external configuration per project,
 * and a model can be given a configuration only while it has none. The two mutation paths resolve
 * the project from the editing context, check the caller's access level, validate state, write
 * through the repositories, and then dispatch the input to the editing context so the matching
 * event handler notifies subscribers. getOrCreateExtConfiguration shares one configuration entity
 * per project and URI. isVisible compares the user's selection with a model's assignment.
 */
package fr.brarivan.perseus.server.oslc.globalconf.services;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.IModelGlobalConf;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.IProjectGlobalConf;
import fr.brarivan.perseus.server.IUserProjectGlobalConf;
import fr.brarivan.perseus.server.UserProjectGlobalConfID;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.ActivateProjectGlobalConfInput;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.ActivateProjectGlobalConfSuccessPayload;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.AssignModelGlobalConfInput;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.AssignModelGlobalConfSuccessPayload;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.ExtConfigurationDTO;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.SetCurrentUserGlobalConfInput;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.SetCurrentUserGlobalConfSuccessPayload;
import fr.brarivan.perseus.server.repositories.IExtConfigurationRepository;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelGlobalConfRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.repositories.IProjectGlobalConfRepository;
import fr.brarivan.perseus.server.repositories.IUserProjectGlobalConfRepository;

import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.ProjectMapper;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.repositories.IProjectRepository;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalConfService implements IGlobalConfService, ApplicationContextAware {

	@Autowired
	private IPerseusFactory perseusFactory;

	@Autowired
	private IExtConfigurationRepository extConfigurationRepository;

	@Autowired
	private IProjectGlobalConfRepository projectGlobalConfRepository;

	@Autowired
	private IUserProjectGlobalConfRepository userProjectGlobalConfRepository;

	@Autowired
	private IModelGlobalConfRepository modelGlobalConfRepository;

	@Autowired
	private IProjectRepository projectRepository;

	@Autowired
	private ICurrentAccountService currentAccountService;

	@Autowired
	private IModelRepository modelRepository;

	@Autowired
	private IMOExtResourceRepository moExtResourceRepository;

	@Autowired
	private IProjectAccessLevelService projectAccessLevelService;

	@Autowired
	private IProjectEditingContextService projectEditingContextService;

	/**
	 * Used to fetch the IEditingContextDispatcher at call time instead of injecting it. Spring
	 * sets it through ApplicationContextAware before the bean is used.
	 */
	private ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public boolean isProjectGlobalConfActivated(String projectId) {
		// Activation is solely the presence of a record keyed by the project id.
		return projectGlobalConfRepository.findById(projectId).isPresent();
	}

	@Override
	public Optional<String> getGlobalConfRestriction(String projectId) {
		// Checks run in order and only the first failure is reported: unknown project, already
		// activated, then active links. An empty result means activation may proceed.
		Optional<String> res = Optional.empty();

		Optional<Project> project = projectRepository.findById(projectId);
		if (project.isEmpty()) {
			res = Optional.of(String.format("Unable to find a project with id %s", projectId));
		} else if (isProjectGlobalConfActivated(projectId)) {
			res = Optional
					.of(String.format("Global Configuration is already enabled for project %s", project.get().getName()));
		} else if (moExtResourceRepository.hasActiveLinks(projectId)) {
			res = Optional.of(String.format("Project %s has existing links", project.get().getName()));
		}
		return res;
	}

	@Override
	public boolean isVisible(String projectId, long modelId) {
		// Visible by default: when the project is not activated, or the user has selected nothing,
		// every model shows. Otherwise a model shows only if its assigned URI equals the user's.
		// For example, a user on URI A sees a model on A but not a model on B or an unassigned
		// one.
		boolean res = true;
		if (isProjectGlobalConfActivated(projectId)) {
			Optional<IExtConfiguration> optProjectConfig = getCurrentUserGlobalConf(projectId);
			if (optProjectConfig.isPresent()) {
				Optional<IExtConfiguration> optModelConfig = getModelAssignedGlobalConf(modelId);
				return optModelConfig.isPresent()
						&& optModelConfig.get().getUri().equals(optProjectConfig.get().getUri());
			}
		}
		return res;
	}

	@Override
	public Optional<IExtConfiguration> getCurrentUserGlobalConf(String projectId) {
		UUID accountId = currentAccountService.getCurrentAccountId();

		// The selection is keyed by (account, project), and its stored configuration id is then
		// resolved. A missing selection or an unknown configuration id both yield empty.
		return userProjectGlobalConfRepository.findById(new UserProjectGlobalConfID(accountId, projectId))
				.map(IUserProjectGlobalConf::getConfigurationId).flatMap(confId -> extConfigurationRepository.findById(confId));
	}

	@Override
	public Optional<IExtConfiguration> getModelAssignedGlobalConf(long modelId) {
		return extConfigurationRepository.findByModelId(modelId);
	}

	@Transactional
	@PreAuthorize("isAuthenticated()")
	@Override
	public IPayload activateProjectGlobalConf(ActivateProjectGlobalConfInput input) {
		// ADMIN on the project is checked before any state is read.
		this.projectAccessLevelService.checkAccessLevel(input.projectId(), "ADMIN");

		// A restriction becomes an ErrorPayload, and nothing is written.
		Optional<String> restriction = getGlobalConfRestriction(input.projectId());
		if (restriction.isPresent()) {
			return new ErrorPayload(input.id(), restriction.get());
		}

		// The restriction check above has just found no record for this project, so this save
		// creates the first one.
		IProjectGlobalConf projectGlobalConf = perseusFactory.newProjectGlobalConf(input.projectId());
		projectGlobalConfRepository.save(projectGlobalConf);

		// orElseThrow relies on the restriction check having already found this project. The
		// payload carries the project DTO so the client can refresh it.
		return new ActivateProjectGlobalConfSuccessPayload(input.id(), new ProjectMapper()
				.toDTO(projectRepository.findById(input.projectId()).orElseThrow()));
	}

	@PreAuthorize("isAuthenticated()")
	@Override
	public IPayload setCurrentUserGlobalConf(SetCurrentUserGlobalConfInput input) {
		// An editing context with no project gives an ErrorPayload. Otherwise the work is done in
		// doSetCurrentUserGlobalConf.
		return projectEditingContextService.getProjectId(input.editingContextId())
				.map(projectId -> doSetCurrentUserGlobalConf(input, projectId))
				.orElseGet(() -> new ErrorPayload(input.id(),
						String.format("Unable to a find project for editing context %s", input.editingContextId())));
	}

	private IPayload doSetCurrentUserGlobalConf(SetCurrentUserGlobalConfInput input, String projectId) {
		// READ is enough here because the record written is keyed by the caller's own account id.
		this.projectAccessLevelService.checkAccessLevel(projectId, "READ");

		IPayload payload = null;
		if (!isProjectGlobalConfActivated(projectId)) {
			payload = new ErrorPayload(input.id(),
					String.format("Global Configuration is not enabled for project with id %s", projectId));
		} else {
			UUID accountId = currentAccountService.getCurrentAccountId();
			Optional<Project> project = projectRepository.findById(projectId);
			if (project.isPresent()) {

				// A null configuration clears the selection by deleting the (account, project)
				// record. Clearing when nothing is stored does nothing.
				if (input.configuration() == null) {
					Optional<IUserProjectGlobalConf> existingConf = userProjectGlobalConfRepository
							.findById(new UserProjectGlobalConfID(accountId, projectId));

					if (existingConf.isPresent()) {
						userProjectGlobalConfRepository.delete(existingConf.get());
					}

				} else {
					// Upsert: the caller's existing record for this project is reused, or a new
					// one is built with the account and project ids set.
					IUserProjectGlobalConf userProjectGlobalConf = userProjectGlobalConfRepository.findById(new UserProjectGlobalConfID(accountId, projectId)).orElseGet(() -> {
						IUserProjectGlobalConf newEntity = perseusFactory.newUserProjectGlobalConf();
						newEntity.setAccountId(accountId);
						newEntity.setProjectId(project.get().getId());
						return newEntity;
					});
					// The configuration is resolved by project and URI, so users picking the same
					// URI point at the same entity.
					userProjectGlobalConf.setConfigurationId(input.configuration() != null ? getOrCreateExtConfiguration(input.configuration(), projectId).getId() : null);
					userProjectGlobalConfRepository.save(userProjectGlobalConf);
				}

				// Runs after the write, for both setting and clearing, so
				// SetCurrentUserGlobalConfEventHandler can publish a semantic change for this
				// editing context.
				applicationContext.getBean(IEditingContextDispatcher.class).dispatchMutation(input.editingContextId(), input);

				payload = new SetCurrentUserGlobalConfSuccessPayload(input.id());
			} else {
				payload = new ErrorPayload(input.id(), String.format("Unable to a find project with id %s", projectId));
			}
		}
		return payload;
	}

	@PreAuthorize("isAuthenticated()")
	@Override
	public IPayload assignModelGlobalConf(AssignModelGlobalConfInput input) {
		return projectEditingContextService.getProjectId(input.editingContextId())
				.map(projectId -> doAssignModelGlobalConf(input, projectId))
				.orElseGet(() -> new ErrorPayload(input.id(),
						String.format("Unable to a find project for editing context %s", input.editingContextId())));
	}

	private IPayload doAssignModelGlobalConf(AssignModelGlobalConfInput input, String projectId) {
		// Assigning a model's configuration requires WRITE, unlike choosing a personal selection.
		this.projectAccessLevelService.checkAccessLevel(projectId, "WRITE");

		IPayload payload = null;
		if (!isProjectGlobalConfActivated(projectId)) {
			payload = new ErrorPayload(input.id(),
					String.format("Global Configuration is not enabled for project with id %s", projectId));
		} else {
			// The model must exist and belong to this project. A model from another project gets
			// the same not-found error as a missing one.
			Optional<IModel> model = modelRepository.findById(input.modelId()).filter(entity -> projectId.equals(entity.getProjectId()));
			if (model.isEmpty()) {
				payload = new ErrorPayload(input.id(), String.format("Unable to find a model with id %d", input.modelId()));
			} else if (modelGlobalConfRepository.findById(input.modelId()).isPresent()) {
				payload = new ErrorPayload(input.id(),
						String.format("A configuration has already been set for the model with id %d", input.modelId()));
			} else {
				// Creates the configuration entity when the project has none with this URI yet.
				IExtConfiguration config = getOrCreateExtConfiguration(input.configuration(), projectId);
				IModelGlobalConf modelGlobalConf = perseusFactory.newModelGlobalConf();
				modelGlobalConf.setModelId(model.get().getUid());
				modelGlobalConf.setConfigurationId(config.getId());

				modelGlobalConfRepository.save(modelGlobalConf);

				// Only a successful assignment is dispatched. The error branches return without
				// notifying the editing context.
				applicationContext.getBean(IEditingContextDispatcher.class).dispatchMutation(input.editingContextId(), input);

				payload = new AssignModelGlobalConfSuccessPayload(input.id());
			}
		}
		return payload;
	}

	private IExtConfiguration getOrCreateExtConfiguration(ExtConfigurationDTO config, String projectId) {
		// Configurations are looked up by project and URI, so there is one entity per URI per
		// project. The DTO title is used only on creation, and an existing entity keeps its own. A
		// new entity gets a random UUID and is saved immediately, so callers can use the returned
		// id.
		return extConfigurationRepository.findByProjectAndUri(projectId, config.uri()).orElseGet(() -> {
			IExtConfiguration newEntity = perseusFactory.newExtConfiguration();
			newEntity.setId(UUID.randomUUID());
			newEntity.setUri(config.uri());
			newEntity.setTitle(config.title());
			newEntity.setProjectId(projectId);
			return extConfigurationRepository.save(newEntity);
		});
	}
}
