/*
 * Listens for commit events inside the committing transaction and reacts when the commit was
 * caused by an input listing OSLC link changes on model objects. In that case it brings the
 * diagram attachments of the affected objects in line with the commit. It resolves the commit's
 * project from the branch history and asks a per-event converter for one attachment change per
 * model object. It then hands those changes to a sync operation built over an attachment data
 * loader for the input's model. Nothing happens when the cause is of another type or when
 * synchronisation is switched off at runtime.
 */
package fr.brarivan.perseus.server.oslc.attachments;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.DiagramAttachmentChange;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentSynchronizationService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOp;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOpFactory;
import fr.brarivan.perseus.server.oslc.api.IModelObjectListOslcLinksInput;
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
 * OSLC Linking: synchronises the diagram attachments of a model when a commit is caused by an update of
 * the OSLC links of model objects.
 */
@Component
@ConditionalOnProperty(prefix = "perseus.sync.attachments", name = "enable", havingValue = "true", matchIfMissing = true)
public class ExtAttachmentModelLinksSynchronizationTrigger {

	private static final Logger LOG = LoggerFactory.getLogger(ExtAttachmentModelLinksSynchronizationTrigger.class);

	private final IModelUpdateAttachmentsSyncOpFactory modelUpdateAttachmentsSyncOpFactory;
	private final IAttachmentSynchronizationService attachmentSynchronizationService;
	private final IHistorySearchService historySearchService;
	private final IImageRepository imageRepository;
	/**
	 * Supplies a fresh converter for each event, since a converter is bound to the event it was
	 * created for.
	 */
	private final ToDiagramAttachmentChangeConverterFactory attachmentDataConverterFactory;

	public ExtAttachmentModelLinksSynchronizationTrigger(IModelUpdateAttachmentsSyncOpFactory modelUpdateAttachmentsSyncOpFactory,
			IAttachmentSynchronizationService attachmentSynchronizationService, IHistorySearchService historySearchService,
			IImageRepository imageRepository, ToDiagramAttachmentChangeConverterFactory attachmentDataConverterFactory) {
		this.modelUpdateAttachmentsSyncOpFactory = Objects.requireNonNull(modelUpdateAttachmentsSyncOpFactory);
		this.attachmentSynchronizationService = Objects.requireNonNull(attachmentSynchronizationService);
		this.historySearchService = Objects.requireNonNull(historySearchService);
		this.imageRepository = Objects.requireNonNull(imageRepository);
		this.attachmentDataConverterFactory = Objects.requireNonNull(attachmentDataConverterFactory);
	}

	/**
	 * Runs before the surrounding transaction commits, so the attachment sync takes part in it and
	 * an exception thrown here keeps the transaction from committing; without an active
	 * transaction the event is not handled at all.
	 */
	@TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
	public void triggerExistingAttachmentsUpdate(CommitCreated event) {
		// Uses the cause of the commit's cause when there is one, else the direct cause; a null
		// direct cause gives null, which fails the type test below.
		final ICause commitCause = Optional.ofNullable(event.causedBy()).map(ICause::causedBy).orElse(event.causedBy());
		if (commitCause instanceof IModelObjectListOslcLinksInput input) {
			// A second, runtime switch on top of the property that decides whether this bean
			// exists at all.
			if (attachmentSynchronizationService.isAttachmentSynchronizationActive()) {

				if (LOG.isInfoEnabled()) {
					// Reads the user name from the current security context, which needs an
					// authentication to be set.
					LOG.info(String.format("%s - Synchronize attachments for commit %s", SecurityContextHolder.getContext().getAuthentication().getName(), event.getCommit().getCommitId()));
				}

				final UUID branchId = event.getCommit().getCommitId().getBranchId();
				// Throws when no history is found for the commit's branch.
				final String projectId = historySearchService.findHistoryByBranchId(branchId).map(IHistory::getProjectId).orElseThrow(IllegalArgumentException::new);
				final UpdateModelObjectLinksToDiagramAttachmentChange converter = attachmentDataConverterFactory.createUpdateModelLinksConverter(event);
				final Map<ModelObjectID, DiagramAttachmentChange> changesByObjectId = converter.run(input);
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Changes by Object ID: %s", changesByObjectId.values()));
				}
				// The loader is bound to the model named in the input.
				final ModelAttachmentDataLoader attachmentDataLoader = new ModelAttachmentDataLoader(imageRepository, input.modelId());

				final IModelUpdateAttachmentsSyncOp syncOp = modelUpdateAttachmentsSyncOpFactory.create(attachmentDataLoader, projectId);
				// Only the changes are passed on; the object ids that keyed them are dropped.
				syncOp.run(changesByObjectId.values(), event);

			}
		}
	}

}
