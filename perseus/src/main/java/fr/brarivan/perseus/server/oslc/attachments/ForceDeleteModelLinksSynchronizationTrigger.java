/*
 * Listens for commit events inside the committing transaction and reacts when the commit was
 * caused by a forced deletion of OSLC links. In that case it updates the diagram attachments tied
 * to the objects that owned those links. It finds the project through the branch history and lets
 * a per-event converter turn the deleted link ids into one attachment change per representation
 * descriptor. It then runs a sync operation for the input's model with those changes. Commits with
 * any other cause, or made while synchronisation is inactive, pass through untouched.
 */
package fr.brarivan.perseus.server.oslc.attachments;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.DiagramAttachmentChange;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentSynchronizationService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOp;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOpFactory;
import fr.brarivan.perseus.server.oslc.api.graphql.ForceDeleteModelOslcLinksInput;
import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.services.attachments.ModelAttachmentDataLoader;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;
import fr.brarivan.perseus.server.versioning.events.CommitCreated;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * OSLC Linking: synchronises the diagram attachments of a model when a commit is caused by a forced
 * deletion of OSLC links.
 */
@Component
@ConditionalOnProperty(prefix = "perseus.sync.attachments", name = "enable", havingValue = "true", matchIfMissing = true)
public class ForceDeleteModelLinksSynchronizationTrigger {

	private static final Logger LOG = LoggerFactory.getLogger(ForceDeleteModelLinksSynchronizationTrigger.class);

	private final IModelUpdateAttachmentsSyncOpFactory modelUpdateAttachmentsSyncOpFactory;
	private final IAttachmentSynchronizationService attachmentSynchronizationService;
	private final IHistorySearchService historySearchService;
	private final IImageRepository imageRepository;
	/**
	 * Builds the force-delete converter anew for every event handled.
	 */
	private final ToDiagramAttachmentChangeConverterFactory attachmentDataConverterFactory;

	public ForceDeleteModelLinksSynchronizationTrigger(
			IModelUpdateAttachmentsSyncOpFactory modelUpdateAttachmentsSyncOpFactory,
			IAttachmentSynchronizationService attachmentSynchronizationService,
			IHistorySearchService historySearchService, IImageRepository imageRepository,
			ToDiagramAttachmentChangeConverterFactory attachmentDataConverterFactory) {
		this.modelUpdateAttachmentsSyncOpFactory = Objects.requireNonNull(modelUpdateAttachmentsSyncOpFactory);
		this.attachmentSynchronizationService = Objects.requireNonNull(attachmentSynchronizationService);
		this.historySearchService = Objects.requireNonNull(historySearchService);
		this.imageRepository = Objects.requireNonNull(imageRepository);
		this.attachmentDataConverterFactory = Objects.requireNonNull(attachmentDataConverterFactory);
	}

	/**
	 * Executes in the before-commit phase of the transaction that published the event, so a
	 * failure here prevents that commit; the event is ignored when no transaction is active.
	 */
	@TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
	public void triggerExistingAttachmentsUpdate(CommitCreated event) {
		// Unwraps one level of cause: a non-null cause with its own parent yields that parent, one
		// without a parent yields itself, and a null cause stays null.
		final ICause commitCause = Optional.ofNullable(event.causedBy()).map(ICause::causedBy).orElse(event.causedBy());
		// Matches only this concrete input type; any other cause ends the method here.
		if (commitCause instanceof ForceDeleteModelOslcLinksInput input) {
			// Checked at runtime in addition to the bean being enabled by the
			// perseus.sync.attachments.enable property, which counts as enabled when missing.
			if (attachmentSynchronizationService.isAttachmentSynchronizationActive()) {

				if (LOG.isInfoEnabled()) {
					LOG.info(String.format("%s - Synchronize attachments for commit %s", SecurityContextHolder.getContext().getAuthentication().getName(), event.getCommit().getCommitId()));
				}

				final UUID branchId = event.getCommit().getCommitId().getBranchId();
				// An unknown branch leads to IllegalArgumentException, which in this phase aborts
				// the commit.
				final String projectId = historySearchService.findHistoryByBranchId(branchId).map(IHistory::getProjectId).orElseThrow(IllegalArgumentException::new);
				final ForceDeleteModelLinksToDiagramAttachmentChange converter = attachmentDataConverterFactory.createForceDeleteConverter(event);
				final Map<ModelObjectID, DiagramAttachmentChange> changesByObjectId = converter.run(input);
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Changes by Object ID: %s", changesByObjectId.values()));
				}
				final ModelAttachmentDataLoader attachmentDataLoader = new ModelAttachmentDataLoader(imageRepository, input.modelId());

				final IModelUpdateAttachmentsSyncOp syncOp = modelUpdateAttachmentsSyncOpFactory.create(attachmentDataLoader, projectId);
				// An empty map still reaches the operation; no check skips the call.
				syncOp.run(changesByObjectId.values(), event);

			}
		}
	}

}
