package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentSynchronizationService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOp;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOpFactory;
import fr.brarivan.perseus.server.services.MappingRegistry;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;
import fr.brarivan.perseus.server.services.attachments.ModelUpdateAttachmentDataLoader;
import fr.brarivan.perseus.server.versioning.api.IFullResourceStateSearchService;
import fr.brarivan.perseus.server.versioning.events.CommitCreated;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.events.ICause;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Component responsible for synchronizing attachments when a commit is created.
 * It reacts to commit creation events and handles the attachment update logic.
 *
 */
@Component
@ConditionalOnProperty(prefix = "perseus.sync.attachments", name = "enable", havingValue = "true", matchIfMissing = true)
public class ExtAttachmentSynchronizationTrigger {

	private static final Logger LOG = LoggerFactory.getLogger(ExtAttachmentSynchronizationTrigger.class);

	/** Factory for creating attachment synchronization operations. */
	private final IModelUpdateAttachmentsSyncOpFactory modelUpdateAttachmentsSyncOpFactory;

	/** Service to check if attachment synchronization is active. */
	private final IAttachmentSynchronizationService attachmentSynchronizationService;

	/** Registry of metamodels in the system. */
	private final IMetamodelRegistry metamodelRegistry;

	/** Accessor for localized model messages. */
	private final MessageSourceAccessor modelMessageSourceAccessor;

	/** Service to find the state of resources at specific revisions. */
	private final IFullResourceStateSearchService fullResourceStateSearchService;

	/** Repository for branch information. */
	private final IBranchRepository branchRepository;

	/**
	 * Constructs the trigger with required dependencies.
	 *
	 * @param modelUpdateAttachmentsSyncOpFactory The factory to create sync operations.
	 * @param attachmentSynchronizationService    The service to check synchronization status.
	 * @param metamodelRegistry                   The registry to resolve metamodels.
	 * @param modelMessageSourceAccessor          The message source accessor.
	 * @param fullResourceStateSearchService      The service to search resource states.
	 * @param branchRepository                    The repository for branches.
	 */
	public ExtAttachmentSynchronizationTrigger(IModelUpdateAttachmentsSyncOpFactory modelUpdateAttachmentsSyncOpFactory, IAttachmentSynchronizationService attachmentSynchronizationService, IMetamodelRegistry metamodelRegistry, @Qualifier("modelMessageSourceAccessor")
	MessageSourceAccessor modelMessageSourceAccessor,
			IFullResourceStateSearchService fullResourceStateSearchService, IBranchRepository branchRepository) {
		this.modelUpdateAttachmentsSyncOpFactory = Objects.requireNonNull(modelUpdateAttachmentsSyncOpFactory);
		this.attachmentSynchronizationService = Objects.requireNonNull(attachmentSynchronizationService);
		this.metamodelRegistry = Objects.requireNonNull(metamodelRegistry);
		this.modelMessageSourceAccessor = Objects.requireNonNull(modelMessageSourceAccessor);
		this.fullResourceStateSearchService = Objects.requireNonNull(fullResourceStateSearchService);
		this.branchRepository = Objects.requireNonNull(branchRepository);

	}

	/**
	 * Listens for CommitCreated events at the BEFORE_COMMIT transaction phase.
	 * Triggers the synchronization of existing attachments for the modified model
	 * objects.
	 *
	 * @param event The event containing information about the created commit.
	 */
	@TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
	public void triggerExistingAttachmentsUpdate(CommitCreated event) {
		// The commit event's cause is usually a wrapper, so the cause one level up is checked
		// first; if the event has no cause, or that cause has none, the event's own cause is used
		// instead.
		ICause commitCause = Optional.ofNullable(event.causedBy()).map(ICause::causedBy).orElse(event.causedBy());
		// Commits that were not produced by a model save, or any commit while synchronization is
		// switched off, are ignored.
		if (commitCause instanceof ModelSaveInput modelSaveInput
				&& this.attachmentSynchronizationService.isAttachmentSynchronizationActive()) {
			// Reading the user name assumes an authentication is present in the security context;
			// an empty context would fail here before any synchronization is done.
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("%s - Synchronize attachments for commit %s", SecurityContextHolder.getContext()
						.getAuthentication().getName(), event.getCommit().getCommitId()));
			}

			ModelUpdateDTO modelUpdate = modelSaveInput.modelUpdate();
			String projectId = modelUpdate.getProjectId();
			// A new mapping registry is built from this update's own mappings, because metaclass
			// resolution depends on the update being saved.
			ModelUpdateToDiagramAttachmentChange modelUpdate2AD = new ModelUpdateToDiagramAttachmentChange(event,
					new MappingRegistry(modelUpdate.getMappings(), this.metamodelRegistry,
							this.modelMessageSourceAccessor),
					this.fullResourceStateSearchService, this.branchRepository);

			// At most one change is kept per model object, since the result is keyed by object ID.
			Map<ModelObjectID, DiagramAttachmentChange> changesByObjectId = modelUpdate2AD.run(modelUpdate);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Changes by Object ID: %s", changesByObjectId.values()));
			}

			// Attachment data is loaded from the model update itself, so image hashes must refer
			// to data carried by that update.
			ModelUpdateAttachmentDataLoader attachmentDataLoader = new ModelUpdateAttachmentDataLoader(modelUpdate);
			IModelUpdateAttachmentsSyncOp syncOp = this.modelUpdateAttachmentsSyncOpFactory
					.create(attachmentDataLoader, projectId);
			// This runs before the transaction commits, so an exception thrown here rolls back the
			// commit together with the attachment writes.
			syncOp.run(changesByObjectId.values(), event);
		}
	}

}
