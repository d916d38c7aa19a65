/*
 * Synchronizes existing attachments when a commit produced by a model save is about to be
 * committed. The bean exists only when the property perseus.sync.attachments.enable is true or
 * unset. For each CommitCreated event, the listener finds the underlying cause. If that cause is a
 * ModelSaveInput, it converts the saved model update into one diagram attachment change per model
 * object. It then hands those changes to a sync operation, which the factory creates for the
 * update's project.
 */
package fr.brarivan.perseus.server.oslc.attachments;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.DiagramAttachmentChange;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.ModelUpdateToDiagramAttachmentChange;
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
 * Listens to commits related to {@link ModelSaveInput} and generates attachment updates.
 */
@Component
@ConditionalOnProperty(prefix = "perseus.sync.attachments", name = "enable", havingValue = "true", matchIfMissing = true)
public class ExtAttachmentSynchronizationTrigger {

    private static final Logger LOG = LoggerFactory.getLogger(ExtAttachmentSynchronizationTrigger.class);

    /**
     * Creates a fresh sync operation for each handled event, bound to that event's project and
     * data loader.
     */
    private final IModelUpdateAttachmentsSyncOpFactory modelUpdateAttachmentsSyncOpFactory;

    private final IMetamodelRegistry metamodelRegistry;

    private final MessageSourceAccessor modelMessageSourceAccessor;


    private final IFullResourceStateSearchService fullResourceStateSearchService;

    private final IBranchRepository branchRepository;

    public ExtAttachmentSynchronizationTrigger(IModelUpdateAttachmentsSyncOpFactory modelUpdateAttachmentsSyncOpFactory,
                                               IMetamodelRegistry metamodelRegistry,
                                               @Qualifier("modelMessageSourceAccessor") MessageSourceAccessor modelMessageSourceAccessor,
                                               IFullResourceStateSearchService fullResourceStateSearchService,
                                               IBranchRepository branchRepository) {
        // Each collaborator is checked here, so a missing dependency fails bean creation with a
        // NullPointerException instead of failing later inside a commit.
        this.modelUpdateAttachmentsSyncOpFactory = Objects.requireNonNull(modelUpdateAttachmentsSyncOpFactory);
        this.metamodelRegistry = Objects.requireNonNull(metamodelRegistry);
        this.modelMessageSourceAccessor = Objects.requireNonNull(modelMessageSourceAccessor);
        this.fullResourceStateSearchService = Objects.requireNonNull(fullResourceStateSearchService);
        this.branchRepository = Objects.requireNonNull(branchRepository);
    }

    /**
     * BEFORE_COMMIT makes this run inside the transaction that published the event, just before it
     * commits, so the sync operation's work belongs to that same transaction. With the default
     * settings, events published outside a transaction are not delivered here.
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void triggerExistingAttachmentsUpdate(CommitCreated event) {
        var causeImpl = event.causedBy();
        // Unwraps one level of cause. If the event's cause has its own cause, that inner cause is
        // tested; if the inner cause is null, orElse falls back to the outer one. A null event
        // cause yields null, which fails the instanceof check, so nothing happens.
        var commitCause = Optional.ofNullable(causeImpl).map(ICause::causedBy).orElse(causeImpl);
        if (commitCause instanceof ModelSaveInput modelSaveInput) {
            // The guard skips building the message and reading the security context when info
            // logging is off.
            if(LOG.isInfoEnabled()) {
                LOG.info(String.format("%s - Synchronize attachments for commit %s",
                        SecurityContextHolder.getContext().getAuthentication().getName(),
                        event.getCommit().getCommitId()));
            }
            ModelUpdateDTO modelUpdate = modelSaveInput.modelUpdate();
            String projectId = modelUpdate.getProjectId();
            // The mapping registry is built per event from this update's own mappings, so no
            // mapping state carries over between commits.
            var modelUpdate2AD = new ModelUpdateToDiagramAttachmentChange(event,
                    new MappingRegistry(modelUpdate.getMappings(), metamodelRegistry, modelMessageSourceAccessor),
                    fullResourceStateSearchService, branchRepository);
            // Keyed by object id, so each model object contributes at most one change; only the
            // values are passed on.
            Map<ModelObjectID, DiagramAttachmentChange> changesByObjectId = modelUpdate2AD.run(modelUpdate);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Changes by Object ID: %s",
                        changesByObjectId.values()));
            }
            // The loader wraps the same update that produced the changes, so the sync operation
            // reads attachment data from the model being saved.
            var attachmentDataLoader = new ModelUpdateAttachmentDataLoader(modelUpdate);
            var syncOp = modelUpdateAttachmentsSyncOpFactory.create(attachmentDataLoader, projectId);
            // The event is passed along so the operation can tie its work to this commit.
            syncOp.run(changesByObjectId.values(), event);
        }
    }

}
