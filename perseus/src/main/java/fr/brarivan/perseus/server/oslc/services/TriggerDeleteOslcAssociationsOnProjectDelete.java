package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.oslc.api.IOslcAssociationDeletionService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectDeletedEvent;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * An event listener that deletes OSLC associations linked to a deleted Perseus project
 */
@Component
public class TriggerDeleteOslcAssociationsOnProjectDelete {

	private final IOslcAssociationDeletionService oslcAssociationDeletionService;

	public TriggerDeleteOslcAssociationsOnProjectDelete(
			IOslcAssociationDeletionService oslcAssociationDeletionService) {
		this.oslcAssociationDeletionService = Objects.requireNonNull(oslcAssociationDeletionService);
	}

	/**
	 * Runs in a new transaction once the project deletion has been committed
	 * 
	 * @param event - the delete project event
	 */
	@TransactionalEventListener
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void handleProjectDeleted(ProjectDeletedEvent event) {
		// Associations are looked up by the deleted project's id, with the event passed along as
		// the cause.
		oslcAssociationDeletionService.uncheckedDeleteAssociationsByProjectId(
				event.project().getId(), event);
	}
}
