/*
 * Attaches a keyed message with a level and a text to an existing OSLC association and notifies
 * the project's editing context. Each key is stored at most once per association. The public
 * method looks the association up and hands it to a private overload. That overload checks for
 * project ADMIN or server admin, builds the entity with a microsecond clock, saves it and
 * dispatches an OslcAssociationMessageInput mutation. The dispatcher comes from the application
 * context set through setApplicationContext, which must have run first.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.common.services.api.AccessForbiddenException;
import fr.brarivan.perseus.server.common.services.api.IAccountRoleService;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationMessageCreationService;
import fr.brarivan.perseus.server.oslc.api.OslcAssociationMessageInput;
import fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.OslcAssociationMessage;
import fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.repositories.IOslcAssociationMessageRepository;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OslcAssociationMessageCreationService implements IOslcAssociationMessageCreationService, ApplicationContextAware {

	private final IProjectEditingContextService projectEditingContextService;

	private final IOslcAssociationRepository oslcAssociationRepository;
	
	private final IOslcAssociationMessageRepository oslcAssociationMessageRepository;

	private final IProjectAccessLevelService projectAccessLevelService;

	private final IAccountRoleService accountRoleService;
	
	/**
	 * Bean qualified "microSecondClock"; it is handed to the entity builder together with the
	 * input.
	 */
	private final Clock clock;

	private ApplicationContext applicationContext;

	public OslcAssociationMessageCreationService(IProjectEditingContextService projectEditingContextService,
			IProjectAccessLevelService projectAccessLevelService, IAccountRoleService accountRoleService, IOslcAssociationRepository oslcAssociationRepository,
			IOslcAssociationMessageRepository oslcAssociationMessageRepository,
			@Qualifier("microSecondClock") Clock clock) {
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
		this.accountRoleService = Objects.requireNonNull(accountRoleService);
		this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
		this.oslcAssociationMessageRepository = Objects.requireNonNull(oslcAssociationMessageRepository);
		this.clock = Objects.requireNonNull(clock);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@PreAuthorize("isAuthenticated()")
	@Override
	@Transactional
	public void addMessage(UUID associationId, String messageKey, String level, String message) {
		// An unknown association id returns silently: no access check runs, nothing is saved and
		// no exception is thrown.
		this.oslcAssociationRepository.findById(associationId)
				.ifPresent(association -> addMessage(association, messageKey, level, message));
	}

	private void addMessage(IOslcAssociation association, String messageKey, String level, String message) {
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		// Project access is tested before the server-admin role, so a project ADMIN never reaches
		// the role lookup.
		if (projectAccessLevelService.hasAccessLevel(association.getProjectId(), "ADMIN")
				|| accountRoleService.isServerAdmin(authentication)) {
			// A key that already exists for this association keeps its stored message, and the new
			// level and text are dropped without an error or a notification. For example, adding
			// key "x" twice keeps the first message.
			if (!oslcAssociationMessageRepository.existsByAssociationIdAndKey(association.getId(), messageKey)) {
				// The same input, with a random id of its own, feeds both the entity builder and
				// the later dispatch.
				OslcAssociationMessageInput input = new OslcAssociationMessageInput(UUID.randomUUID(), association.getId(),
						association.getProjectId());
				OslcAssociationMessage messageEntity = OslcAssociationMessage.newOslcAssociationMessage()
						.associationId(association.getId())
						.key(messageKey).level(level).message(message).build(input, clock);
				this.oslcAssociationMessageRepository.save(messageEntity);
	
				// orElseThrow raises NoSuchElementException when the project has no editing
				// context; this happens inside the public method's transaction, so the save just
				// made is rolled back.
				var editingContextId = projectEditingContextService.getEditingContextId(association.getProjectId())
						.orElseThrow();
				applicationContext.getBean(IEditingContextDispatcher.class).dispatchMutation(editingContextId, input);
			}
		} else {
			throw new AccessForbiddenException("Either a project admin access level or server admin role is required.");
		}
	}

}
