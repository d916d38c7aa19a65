/*
 * Lists the messages stored for one OSLC association as level-and-text pairs. The caller needs
 * READ access to the association's project or the server-admin role; otherwise the method throws
 * AccessForbiddenException.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.common.services.api.AccessForbiddenException;
import fr.brarivan.perseus.server.common.services.api.IAccountRoleService;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationMessageSearchService;
import fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.repositories.IOslcAssociationMessageRepository;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationMessageDTO;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class OslcAssociationMessageSearchService implements IOslcAssociationMessageSearchService {

	private final IOslcAssociationMessageRepository oslcAssociationMessageRepository;
	
	private final IOslcAssociationRepository oslcAssociationRepository;

	private final IProjectAccessLevelService projectAccessLevelService;

	private final IAccountRoleService accountRoleService;


	public OslcAssociationMessageSearchService(IOslcAssociationMessageRepository oslcAssociationMessageRepository,
			IOslcAssociationRepository oslcAssociationRepository, IProjectAccessLevelService projectAccessLevelService,
			IAccountRoleService accountRoleService) {
		this.oslcAssociationMessageRepository = Objects.requireNonNull(oslcAssociationMessageRepository);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
		this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
		this.accountRoleService = Objects.requireNonNull(accountRoleService);
	}

	@Override
	public List<OslcAssociationMessageDTO> getMessages(UUID associationId) {
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		// An unknown association id throws NoSuchElementException from orElseThrow before any
		// access check runs, whereas the deletion service treats a missing association as having
		// no project access.
		var association = oslcAssociationRepository.findById(associationId).orElseThrow();
		// READ is asked of the project here, whereas the message creation and deletion services
		// ask for ADMIN; the server-admin role is checked only if the project test fails.
		if (projectAccessLevelService.hasAccessLevel(association.getProjectId(), "READ")
				|| accountRoleService.isServerAdmin(authentication)) {
			// Each DTO keeps only the level and the text, with the key dropped, in the order the
			// repository returns them; an association without messages gives an empty list.
			return this.oslcAssociationMessageRepository.findByAssociationId(associationId).stream()
					.map(message -> new OslcAssociationMessageDTO(message.getLevel(), message.getMessage())).toList();
		} else {
			throw new AccessForbiddenException("Either a project admin access level or server read role is required.");
		}
	}

}
