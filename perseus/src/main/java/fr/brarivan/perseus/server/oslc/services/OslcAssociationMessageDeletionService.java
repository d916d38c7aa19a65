/*
 * Removes messages attached to OSLC associations, either one by key or all of them, and tells the
 * project's editing context when something was removed. The two checked methods admit a server
 * admin or an ADMIN of the association's project. An unchecked variant removes every message of an
 * association without any access check or notification. Notification goes through notifyFrontend.
 * It reloads the association, resolves its project's editing context and dispatches a fresh
 * OslcAssociationMessageInput through the dispatcher fetched from the application context.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.common.services.api.AccessForbiddenException;
import fr.brarivan.perseus.server.common.services.api.IAccountRoleService;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationMessageDeletionService;
import fr.brarivan.perseus.server.oslc.api.OslcAssociationMessageInput;
import fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.OslcAssociationMessage;
import fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.repositories.IOslcAssociationMessageRepository;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OslcAssociationMessageDeletionService implements IOslcAssociationMessageDeletionService, ApplicationContextAware {

	private final IProjectEditingContextService projectEditingContextService;
	
	private final IProjectAccessLevelService projectAccessLevelService;
	
	private final IAccountRoleService accountRoleService;

	private final IOslcAssociationRepository oslcAssociationRepository;

	private final IOslcAssociationMessageRepository oslcAssociationMessageRepository;

	private ApplicationContext applicationContext;

	public OslcAssociationMessageDeletionService(IProjectEditingContextService projectEditingContextService,
			IProjectAccessLevelService projectAccessLevelService, IAccountRoleService accountRoleService, IOslcAssociationRepository oslcAssociationRepository,
			IOslcAssociationMessageRepository oslcAssociationMessageRepository) {
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
		this.accountRoleService = Objects.requireNonNull(accountRoleService);
		this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
		this.oslcAssociationMessageRepository = Objects.requireNonNull(oslcAssociationMessageRepository);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@PreAuthorize("isAuthenticated()")
	@Override
	@Transactional
	public void deleteMessage(UUID associationId, String messageKey) {
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		// When the association no longer exists, the project check yields false, so only a server
		// admin proceeds. That admin can still delete its messages, but notifyFrontend then finds
		// no association and dispatches nothing.
		boolean hasAdminAccess = oslcAssociationRepository.findById(associationId)
				.map(association -> projectAccessLevelService.hasAccessLevel(association.getProjectId(), "ADMIN"))
				.orElse(false);
		if (hasAdminAccess || accountRoleService.isServerAdmin(authentication)) {
			// A key with no stored message is a no-op: nothing is deleted and no mutation is
			// dispatched.
			this.oslcAssociationMessageRepository.findByAssociationIdAndKey(associationId, messageKey)
			.ifPresent(message -> {
				this.oslcAssociationMessageRepository.delete(message);
				notifyFrontend(associationId);
			});
		} else {
			throw new AccessForbiddenException("Either a project admin access level or server admin role is required.");
		}
	}
	
	@PreAuthorize("isAuthenticated()")
	@Override
	@Transactional
	public void deleteMessages(UUID associationId) {
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		// Same access rule as deleteMessage: a missing association leaves only the server-admin
		// role.
		boolean hasAdminAccess = oslcAssociationRepository.findById(associationId)
				.map(association -> projectAccessLevelService.hasAccessLevel(association.getProjectId(), "ADMIN"))
				.orElse(false);
		if (hasAdminAccess || accountRoleService.isServerAdmin(authentication)) {
			List<OslcAssociationMessage> messages = oslcAssociationMessageRepository.findByAssociationId(associationId);
			// With no messages stored, the call returns without dispatching a mutation.
			if (!messages.isEmpty()) {
				this.oslcAssociationMessageRepository.deleteAll(messages);
				notifyFrontend(associationId);
			}
		} else {
			throw new AccessForbiddenException("Either a project admin access level or server admin role is required.");
		}
	}
	
	@Override
	@Transactional
	public void uncheckedDeleteMessagesByAssociationId(UUID associationId) {
		List<OslcAssociationMessage> messages = oslcAssociationMessageRepository.findByAssociationId(associationId);
		this.oslcAssociationMessageRepository.deleteAll(messages);
	}

	/**
	 * Looks the association up again to get its project, and an absent association means no
	 * dispatch. When the project has no editing context, orElseThrow raises NoSuchElementException
	 * after the deletion; because both callers are transactional, the deletion is then rolled
	 * back.
	 */
	private void notifyFrontend(UUID associationId) {
		this.oslcAssociationRepository.findById(associationId)
		.ifPresent(association -> {
			var editingContextId = projectEditingContextService.getEditingContextId(association.getProjectId()).orElseThrow();
			
			// Each notification gets a new random input id and carries the association and project
			// ids.
			OslcAssociationMessageInput input = new OslcAssociationMessageInput(UUID.randomUUID(), association.getId(), association.getProjectId());
			applicationContext.getBean(IEditingContextDispatcher.class).dispatchMutation(editingContextId, input);
		});
	}

}
