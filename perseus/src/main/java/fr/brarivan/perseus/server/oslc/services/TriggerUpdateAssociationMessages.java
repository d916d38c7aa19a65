/*
 * Keeps the dangling-friend warning on OSLC associations in step with friend registrations. When a
 * friend is created, the warning is removed from each association whose root services URI matches
 * the friend's. When a friend is deleted, the warning is added to those same associations. When an
 * association is deleted, all its messages go with it. Each handler runs after the publishing
 * transaction commits, in a transaction of its own.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthFriendCreatedEvent;
import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthFriendDeletedEvent;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationMessageCreationService;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationMessageDeletionService;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationSearchService;
import fr.brarivan.perseus.server.oslc.api.OslcAssociationDeletedEvent;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class TriggerUpdateAssociationMessages {

	/** The message key used to identify the error set on an association that targets an unknown friend. */
	private static final String ASSOCIATION_DANGLING_ERROR_KEY = "dangling.error";

	/**
	 * Finds the associations that point at a given root services URI; both friend handlers start
	 * from its result.
	 */
	private final IOslcAssociationSearchService oslcAssociationSearchService;

	private final IOslcAssociationMessageCreationService oslcAssociationMessageCreationService;

	private final IOslcAssociationMessageDeletionService oslcAssociationMessageDeletionService;

	public TriggerUpdateAssociationMessages(IOslcAssociationSearchService oslcAssociationSearchService,
			IOslcAssociationMessageCreationService oslcAssociationMessageCreationService,
			IOslcAssociationMessageDeletionService oslcAssociationMessageDeletionService) {
		this.oslcAssociationSearchService = Objects.requireNonNull(oslcAssociationSearchService);
		this.oslcAssociationMessageCreationService = Objects.requireNonNull(oslcAssociationMessageCreationService);
		this.oslcAssociationMessageDeletionService = Objects.requireNonNull(oslcAssociationMessageDeletionService);
	}

	/**
	 * In the default after-commit phase this runs only if the friend creation committed.
	 * REQUIRES_NEW opens a fresh transaction, because the publishing one has already committed and
	 * would not persist these writes.
	 */
	@TransactionalEventListener
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void handleFriendCreated(OAuthFriendCreatedEvent event) {
		// An empty search result changes nothing; for each match only the message stored under the
		// dangling key is targeted.
		oslcAssociationSearchService.getOslcAssociationDescriptorsByRootServicesUri(event.friend().getRootServicesUri())
				.stream().map(OslcAssociationDescriptorDTO::getUid)
				.forEach(associationId -> oslcAssociationMessageDeletionService.deleteMessage(associationId,
						ASSOCIATION_DANGLING_ERROR_KEY));
	}

	@TransactionalEventListener
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void handleFriendDeleted(OAuthFriendDeletedEvent event) {
		oslcAssociationSearchService.getOslcAssociationDescriptorsByRootServicesUri(event.friend().getRootServicesUri())
				.stream().map(OslcAssociationDescriptorDTO::getUid)
				.forEach(associationId -> oslcAssociationMessageCreationService.addMessage(associationId,
						ASSOCIATION_DANGLING_ERROR_KEY, "WARNING", String.format(
								"There is no registered friend with root services URI \"%s\" at the moment.",
								event.friend().getRootServicesUri())));
	}

	@TransactionalEventListener
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void handleAssociationDeleted(OslcAssociationDeletedEvent event) {
		// Drops every message of the removed association, whatever its key, so none stays behind
		// for an association that no longer exists.
		oslcAssociationMessageDeletionService.uncheckedDeleteMessagesByAssociationId(event.getOslcAssociationId());
	}
}
