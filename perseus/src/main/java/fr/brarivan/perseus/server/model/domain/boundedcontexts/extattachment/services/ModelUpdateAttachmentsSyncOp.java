package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.repositories.IExtAttachmentRepository;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IDiagramAttachmentChangeService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSynchronizer;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOp;
import fr.brarivan.perseus.server.services.api.attachments.IAttachmentDataLoader;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.events.ICause;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IModelUpdateAttachmentsSyncOp} that performs the synchronization of attachments.
 * It compares the current state of attachments in the repository with the desired state (from diagram changes).
 * It creates, updates, or deletes attachments accordingly using appropriate synchronizers.
 *
 */
public class ModelUpdateAttachmentsSyncOp implements IModelUpdateAttachmentsSyncOp {

	private static final Logger LOG = LoggerFactory.getLogger(ModelUpdateAttachmentsSyncOp.class);

	/** Repository for external attachments. */
	private final IExtAttachmentRepository extAttachmentRepository;

	/** Service to resolve friend attachment support. */
	private final IFriendAttachmentSupportService friendAttachmentSupportService;

	/** Loader for attachment data. */
	private final IAttachmentDataLoader attachmentDataLoader;

	/** Service to retrieve desired attachment states from diagrams. */
	private final IDiagramAttachmentChangeService diagramAttachmentChangeService;

	/** The ID of the project being operated on. */
	private final String projectId;

	/** Cache for synchronizers, keyed by association URI. */
	private final Map<String, IExtAttachmentSynchronizer> synchronizersByAssocUri = new HashMap<>();

	/**
	 * Constructs the sync operation.
	 *
	 * @param extAttachmentRepository        The repository for external attachments.
	 * @param friendAttachmentSupportService The service to resolve friend support.
	 * @param attachmentDataLoader           The loader for attachment data.
	 * @param diagramAttachmentChangeService The service to retrieve desired states.
	 * @param projectId                      The project ID.
	 */
	public ModelUpdateAttachmentsSyncOp(IExtAttachmentRepository extAttachmentRepository,
			IFriendAttachmentSupportService friendAttachmentSupportService, IAttachmentDataLoader attachmentDataLoader,
			IDiagramAttachmentChangeService diagramAttachmentChangeService, String projectId) {
		this.extAttachmentRepository = Objects.requireNonNull(extAttachmentRepository);
		this.friendAttachmentSupportService = Objects.requireNonNull(friendAttachmentSupportService);
		this.attachmentDataLoader = Objects.requireNonNull(attachmentDataLoader);
		this.diagramAttachmentChangeService = Objects.requireNonNull(diagramAttachmentChangeService);
		this.projectId = Objects.requireNonNull(projectId);
	}

	/**
	 * Executes the synchronization logic.
	 *
	 * @param changes The list of detected changes in diagrams.
	 * @param cause   The cause of the operation.
	 * @see IModelUpdateAttachmentsSyncOp#run(Iterable, ICause)
	 */
	@Override
	public void run(Iterable<DiagramAttachmentChange> changes, ICause cause) {
		for (DiagramAttachmentChange change : changes) {
			this.synchronize(change, cause);

		}
	}

	/**
	 * Synchronizes attachments for a single diagram change.
	 *
	 * @param change The diagram attachment change.
	 * @param cause  The cause of the operation.
	 */
	private void synchronize(DiagramAttachmentChange change, ICause cause) {
		ModelObjectAttachmentState state = this.diagramAttachmentChangeService.getState(change);
		// An object that has no attachment, or whose attachment has no artifact links, has all of
		// its existing links removed instead.
		if (!state.attachment().isEmpty() && !state.attachment().get().artifactUrlsByAssocUri().isEmpty()) {

			ModelObjectID descriptorMOId = new ModelObjectID(change.representationDescriptorId().getModelId(),
					change.representationDescriptorId().getObjectId());

			List<ExtAttachment> existingAttachments = this.extAttachmentRepository
					.findByModelObjectId(descriptorMOId.getModelUid(), descriptorMOId.getUid());

			AttachmentDTO attachment = state.attachment().get();

			// A new attachment is created for each association URI that is not yet stored;
			// creation fails with NoSuchElementException when the attachment data cannot be
			// loaded.
			List<ExtAttachment> missingAttachments = attachment.artifactUrlsByAssocUri().keySet().stream()
					.filter(assocUri -> existingAttachments.stream()
							.noneMatch(existing -> existing.getAssociationUri().equals(assocUri)))
					.map(assocUri -> this.createAttachment(
							new BasicModelObjectID(this.projectId, descriptorMOId.getModelUid(),
									descriptorMOId.getUid()),
							assocUri, attachment, cause))
					.toList();

			// Data is pushed only when the stored hash differs; a null hash on both sides counts
			// as equal.
			existingAttachments.stream()
					.filter(existing -> !Objects.equals(existing.getHash(), attachment.dataHash()))
					.forEach(existing -> this.updateExistingAttachmentData(existing, attachment, cause));

			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("%d missing attachments", missingAttachments.size()));
			}
			// Newly created attachments receive all of their links, because they start with none.
			for (ExtAttachment att : missingAttachments) {
				this.addLinksToNewAttachment(att, attachment, cause);

			}

			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("%d existing attachments", existingAttachments.size()));
			}
			// Existing attachments get a diff: for example, stored links {a,b} and desired [b,c]
			// give adds {c} and deletes {a}.
			for (ExtAttachment att : existingAttachments) {
				this.updateExistingAttachmentLinks(att, attachment, cause);

			}

		} else {

			this.deleteAllAttachmentLinks(change, cause);

		}

	}

	/**
	 * Updates links for an existing attachment.
	 *
	 * @param att        The existing attachment entity.
	 * @param attachment The desired attachment state.
	 * @param cause      The cause.
	 */
	private void updateExistingAttachmentLinks(ExtAttachment att, AttachmentDTO attachment, ICause cause) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Existing attachment for object %s: %s", att.getModelObjectId(),
					att.getRemoteId()));
		}

		// Association URIs that are absent from the desired map end up with all of their links
		// deleted.
		String associationUri = att.getAssociationUri();
		// No entry for this association means all of its links were removed
		List<String> newList = Objects.requireNonNullElse(attachment.artifactUrlsByAssocUri().get(associationUri),
				List.of());
		Set<String> currentRemoteUrls = att.getLinkedArtifacts().stream().map(ExtAttachmentArtifact::getRemoteUrl)
				.collect(Collectors.toSet());
		Set<String> adds = newList.stream().filter(remId -> !currentRemoteUrls.contains(remId))
				.collect(Collectors.toSet());
		Set<ExtAttachmentArtifact> deletes = att.getLinkedArtifacts().stream()
				.filter(linked -> !newList.contains(linked.getRemoteUrl())).collect(Collectors.toSet());

		IExtAttachmentSynchronizer synchronizer = this.getSynchronizer(associationUri);
		synchronizer.updateAttachmentLinks(att, adds, deletes, cause);
		this.extAttachmentRepository.save(att);

	}

	/**
	 * Updates data for an existing attachment.
	 *
	 * @param att        The existing attachment entity.
	 * @param attachment The desired attachment state (with new data hash).
	 * @param cause      The cause.
	 */
	private void updateExistingAttachmentData(ExtAttachment att, AttachmentDTO attachment, ICause cause) {

		String associationUri = att.getAssociationUri();
		IExtAttachmentSynchronizer synchronizer = this.getSynchronizer(associationUri);
		// When no data is found for the hash, no update is pushed, but the attachment is still
		// saved.
		this.attachmentDataLoader.findAttachmentData(attachment.dataHash(), attachment.name())
				.ifPresent(data -> synchronizer.updateAttachmentData(att, data, cause));
		this.extAttachmentRepository.save(att);

	}

	/**
	 * Adds links to a new attachment that was just created.
	 *
	 * @param att        The new attachment entity.
	 * @param attachment The desired attachment state.
	 * @param cause      The cause.
	 */
	private void addLinksToNewAttachment(ExtAttachment att, AttachmentDTO attachment, ICause cause) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Missing attachment for object %s", att.getModelObjectId()));
		}
		String associationUri = att.getAssociationUri();
		List<String> list = attachment.artifactUrlsByAssocUri().get(associationUri);
		// A missing or empty link list means nothing is sent and nothing is saved.
		if (list != null && !list.isEmpty()) {
			IExtAttachmentSynchronizer synchronizer = this.getSynchronizer(associationUri);
			synchronizer.updateAttachmentLinks(att, new HashSet<>(list), Set.of(), cause);
			this.extAttachmentRepository.save(att);
		}
	}

	/**
	 * Deletes all attachment links for an object (when it has no attachment or no linked artifact).
	 *
	 * @param change The diagram attachment change (containing the object ID).
	 * @param cause  The cause.
	 */
	private void deleteAllAttachmentLinks(DiagramAttachmentChange change, ICause cause) {

		ModelObjectID descriptorMOId = new ModelObjectID(change.representationDescriptorId().getModelId(),
				change.representationDescriptorId().getObjectId());
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Object %s has no link", descriptorMOId));
		}
		List<ExtAttachment> existingAttachments = this.extAttachmentRepository
				.findByModelObjectId(descriptorMOId.getModelUid(), descriptorMOId.getUid());
		for (ExtAttachment att : existingAttachments) {
			String associationUri = att.getAssociationUri();
			IExtAttachmentSynchronizer synchronizer = this.getSynchronizer(associationUri);
			// The attachment entities are kept and only their links are removed.
			synchronizer.updateAttachmentLinks(att, Set.of(), att.getLinkedArtifacts(), cause);
			this.extAttachmentRepository.save(att);
		}

	}

	/**
	 * Creates a new attachment for a model object.
	 *
	 * @param moid           The ID of the model object.
	 * @param associationUri The association URI for the attachment.
	 * @param attachment     The attachment data DTO.
	 * @param cause          The cause.
	 * @return The created {@link ExtAttachment} entity.
	 */
	private ExtAttachment createAttachment(IModelObjectID moid, String associationUri, AttachmentDTO attachment,
			ICause cause) {
		IExtAttachmentSynchronizer synchronizer = this.getSynchronizer(associationUri);
		// Optional.get throws when the data loader has no data for this hash and name.
		return this.attachmentDataLoader.findAttachmentData(attachment.dataHash(), attachment.name())
				.map(data -> synchronizer.createAttachment(moid, data, cause)).get();

	}

	/**
	 * Retrieves or creates an attachment synchronizer for the given association URI.
	 *
	 * @param associationUri The association URI.
	 * @return The attachment synchronizer.
	 */
	private IExtAttachmentSynchronizer getSynchronizer(String associationUri) {
		// Synchronizers are created once per association URI and reused for the rest of this
		// operation.
		return this.synchronizersByAssocUri.computeIfAbsent(associationUri, this::createSynchronizer);
	}

	/**
	 * Creates an attachment synchronizer for the given association URI.
	 *
	 * @param associationUri The association URI.
	 * @return The attachment synchronizer.
	 */
	private IExtAttachmentSynchronizer createSynchronizer(String associationUri) {
		// Fails with NoSuchElementException when no friend support matches the URI; URI.create
		// also throws on a malformed URI.
		return this.friendAttachmentSupportService.findAttachmentSupportFromAssociationUri(this.projectId, associationUri)
				.map(support -> support.newSynchronizer(URI.create(associationUri))).get();

	}

}
