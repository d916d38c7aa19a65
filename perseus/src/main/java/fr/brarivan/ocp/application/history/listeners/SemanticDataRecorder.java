/*
 * Turns each committed creation or update of semantic data into a semantic data snapshot. Both
 * handlers follow the same path: log the event, then pass the event itself as cause, its createdOn
 * timestamp and its semantic data to the snapshot creation service. A Failure result is only
 * logged and never rethrown, and since the recorded change is already committed when a handler
 * runs, a failed snapshot leaves that change in place.
 */
package fr.brarivan.ocp.application.history.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.ISemanticDataSnapshotCreationService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.SemanticDataCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.SemanticDataUpdatedEvent;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Service
public class SemanticDataRecorder {

	private final Logger logger = LoggerFactory.getLogger(SemanticDataRecorder.class);

	private final ISemanticDataSnapshotCreationService semanticDataSnapshotCreationService;

	public SemanticDataRecorder(ISemanticDataSnapshotCreationService semanticDataSnapshotCreationService) {
		this.semanticDataSnapshotCreationService = Objects.requireNonNull(semanticDataSnapshotCreationService);
	}

	/**
	 * By default this listener runs only after the publishing transaction commits; REQUIRES_NEW
	 * gives the snapshot write a transaction of its own, because the original one has finished.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@TransactionalEventListener
	public void onSemanticDataCreated(SemanticDataCreatedEvent event) {
		this.logger.debug("Semantic data created: {}", event);
		IResult<SemanticDataSnapshot> result = this.semanticDataSnapshotCreationService.createSemanticDataSnapshot(event, event.createdOn(), event.semanticData());
		if (result instanceof Failure<SemanticDataSnapshot> failure) {
			logger.error(failure.message());
		}
	}

	/**
	 * Handled exactly like creation, so every update event adds one more snapshot attempt.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@TransactionalEventListener
	public void onSemanticDataUpdated(SemanticDataUpdatedEvent event) {
		this.logger.debug("Semantic data updated: {}", event);
		IResult<SemanticDataSnapshot> result = this.semanticDataSnapshotCreationService.createSemanticDataSnapshot(event, event.createdOn(), event.semanticData());
		if (result instanceof Failure<SemanticDataSnapshot> failure) {
			logger.error(failure.message());
		}
	}
}
