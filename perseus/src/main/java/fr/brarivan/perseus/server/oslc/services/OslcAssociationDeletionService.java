/*
 * Deletes OSLC associations, either one at a time for a server admin or an ADMIN of the
 * association's project, or all of a project's associations at once. Each deletion publishes an
 * OslcAssociationDeletedEvent before the repository removes the row. It then dispatches an input
 * as a mutation to the project's editing context. The dispatcher is looked up from the application
 * context at call time, not injected, so setApplicationContext must have run before either delete
 * method is used.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.common.services.api.AccessForbiddenException;
import fr.brarivan.perseus.server.common.services.api.IAccountRoleService;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationDeletionService;
import fr.brarivan.perseus.server.oslc.api.OslcAssociationDeletedEvent;
import fr.brarivan.perseus.server.oslc.api.graphql.DeleteOslcAssociationInput;
import fr.brarivan.perseus.server.oslc.api.graphql.DeleteOslcAssociationSuccessPayload;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OslcAssociationDeletionService implements IOslcAssociationDeletionService, ApplicationContextAware {

	private final IOslcAssociationRepository oslcAssociationRepository;

	private final IProjectAccessLevelService projectAccessLevelService;
	
	private final IAccountRoleService accountRoleService;

	private final IProjectEditingContextService projectEditingContextService;

	private final ApplicationEventPublisher eventPublisher;
	
	/**
	 * Set by Spring through setApplicationContext after construction and null until then; read
	 * only to fetch the editing-context dispatcher.
	 */
	private ApplicationContext applicationContext;

	public OslcAssociationDeletionService(IOslcAssociationRepository oslcAssociationRepository,
			IProjectAccessLevelService projectAccessLevelService, IAccountRoleService accountRoleService,
			IProjectEditingContextService projectEditingContextService, ApplicationEventPublisher eventPublisher) {
		this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
		this.accountRoleService = Objects.requireNonNull(accountRoleService);
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
		this.eventPublisher = Objects.requireNonNull(eventPublisher);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@PreAuthorize("isAuthenticated()")
	@Override
	@Transactional
	public IPayload deleteAssociation(DeleteOslcAssociationInput input) {
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		// An id the repository does not know counts as belonging to the project, so orElse(true)
		// leaves the decision to the project-admin check alone. For an existing association whose
		// project differs from input.projectId(), this is false and only a server admin passes.
		boolean belongsToProject = this.oslcAssociationRepository.findById(input.associationId())
				.map(association -> Objects.equals(association.getProjectId(), input.projectId()))
				.orElse(true);
		if (accountRoleService.isServerAdmin(authentication)
				|| (belongsToProject && projectAccessLevelService.hasAccessLevel(input.projectId(), "ADMIN"))) {
			// The event goes out before deleteById, so listeners that run while it is published
			// can still load the association.
			eventPublisher.publishEvent(new OslcAssociationDeletedEvent(UUID.randomUUID(), input, input.associationId(),
					OslcAssociationDeletionService.this));
			this.oslcAssociationRepository.deleteById(input.associationId());

			// get() throws NoSuchElementException when the project has no editing context; thrown
			// as an unchecked exception inside this transactional method, it rolls back the
			// deletion.
			var editingContextId = projectEditingContextService.getEditingContextId(input.projectId()).get();
			applicationContext.getBean(IEditingContextDispatcher.class).dispatchMutation(editingContextId, input);
			
			// The removed association's id appears twice in the payload, once as text and once as
			// the UUID itself.
			return new DeleteOslcAssociationSuccessPayload(input.id(),
					String.valueOf(input.associationId()), input.associationId());
		} else {
			// Reached when the caller is not a server admin and either the association belongs to
			// another project or the caller lacks project ADMIN.
			throw new AccessForbiddenException(String.format("%s access level required.", "ADMIN"));
		}
	}

	@PreAuthorize("isAuthenticated()")
	@Override
	@Transactional
	public void uncheckedDeleteAssociationsByProjectId(String projectId, ICause cause) {
		// Beyond authentication, no role or access level is checked here; every association stored
		// for the project is removed.
		List<IOslcAssociation> associations = this.oslcAssociationRepository.getByProjectId(projectId);
		associations.forEach(association -> {
			// A fresh input is built for each association so that the dispatched mutation carries
			// that association's id, while the event carries the caller's cause instead.
			DeleteOslcAssociationInput input = new DeleteOslcAssociationInput(UUID.randomUUID(), association.getId(),
					projectId);
			eventPublisher.publishEvent(new OslcAssociationDeletedEvent(UUID.randomUUID(), cause, association.getId(),
					OslcAssociationDeletionService.this));

			// The editing context of a deleted project is gone with it, so there is none left to tell.
			projectEditingContextService.getEditingContextId(projectId).ifPresent(editingContextId ->
					applicationContext.getBean(IEditingContextDispatcher.class).dispatchMutation(editingContextId, input));
		});
		// Rows go in one deleteAll after every event has been published, so all listeners run
		// while all of the project's associations still exist; an empty list publishes nothing and
		// deletes nothing.
		this.oslcAssociationRepository.deleteAll(associations);
	}

}
