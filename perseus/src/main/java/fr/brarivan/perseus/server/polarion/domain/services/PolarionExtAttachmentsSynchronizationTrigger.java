/*
 * Reacts to each commit caused by a model save, just before its transaction commits, by creating
 * external attachment records for the model's representation descriptors that lack one for a
 * Polarion-backed OSLC association of the project. The listener keeps only the project's
 * associations that the attachment support factory accepts, builds one synchronizer per accepted
 * URI and calls createMissingExtAttachments for each. Attachment data comes from a per-event
 * caching provider that follows the representation child's image link hash to the image
 * repository. The new records from every association are saved in one batch.
 */
package fr.brarivan.perseus.server.polarion.domain.services;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.meta.services.MetamodelRegistry;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.repositories.IExtAttachmentRepository;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSynchronizer;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.polarion.attachments.PolarionAttachmentSupportFactory;
import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;
import fr.brarivan.perseus.server.services.attachments.ModelAttachmentDataLoader;
import fr.brarivan.perseus.server.versioning.events.CommitCreated;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.events.ICause;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * The bean is loaded unless perseus.sync.attachments.enable is set to something other than "true";
 * a missing property counts as enabled.
 */
@Component
@ConditionalOnProperty(prefix = "perseus.sync.attachments", name = "enable", havingValue = "true", matchIfMissing = true)
public class PolarionExtAttachmentsSynchronizationTrigger {
	private static final Logger LOG = LoggerFactory.getLogger(PolarionExtAttachmentsSynchronizationTrigger.class);

	private final PolarionAttachmentSupportFactory polarionFriendAttachmentSupportFactory;
	private final IOslcAssociationRepository oslcAssociationRepository;
	private final IImageRepository imageRepository;
	private final IExtAttachmentRepository extAttachmentRepository;
	private final IModelObjectRepository modelObjectRepository;
	private final MetamodelRegistry mmRegistry;

	public PolarionExtAttachmentsSynchronizationTrigger(
			PolarionAttachmentSupportFactory polarionFriendAttachmentSupportFactory,
			IOAuthFriendRepository oauthFriendRepository, IOslcAssociationRepository oslcAssociationRepository,
			IImageRepository imageRepository, IExtAttachmentRepository extAttachmentRepository,
			IModelObjectRepository modelObjectRepository, MetamodelRegistry mmRegistry) {
		this.polarionFriendAttachmentSupportFactory = Objects.requireNonNull(polarionFriendAttachmentSupportFactory);
		this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
		this.imageRepository = Objects.requireNonNull(imageRepository);
		this.extAttachmentRepository = Objects.requireNonNull(extAttachmentRepository);
		this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
		this.mmRegistry = Objects.requireNonNull(mmRegistry);
	}

	/**
	 * This runs in the BEFORE_COMMIT phase of the committing transaction, so the saveAll below
	 * happens inside that transaction and before the commit completes.
	 */
	@TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
	public void triggerCreateAllMissingExtAttachments(CommitCreated event) {
		// Prefer the cause of the commit's cause when there is one
		ICause commitCause = Optional.ofNullable(event.causedBy()).map(ICause::causedBy).orElse(event.causedBy());
		// Commits caused by anything other than a model save are ignored.
		if (commitCause instanceof ModelSaveInput) {
			ModelSaveInput modelSaveInput = (ModelSaveInput) commitCause;
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("%s - Synchronize attachments for commit %s",
						SecurityContextHolder.getContext().getAuthentication().getName(), event.getCommit().getCommitId()));
			}
			String projectId = modelSaveInput.modelUpdate().getProjectId();
			// Only associations the factory accepts for this project are kept; if none remain, no
			// representations are loaded and nothing is saved.
			List<String> associationServiceProviderUris = oslcAssociationRepository.getByProjectId(projectId).stream().map(IOslcAssociation::getServiceProviderURI).filter(associationUri -> polarionFriendAttachmentSupportFactory.testAssociation(projectId, associationUri)).toList();
			if (!associationServiceProviderUris.isEmpty()) {
				long modelId = modelSaveInput.modelUpdate().getModelDTO().getId();
				List<IModelObject> representationDescriptors = modelObjectRepository.getRepresentationsOwnedBy(modelId);
				// One provider is shared by all associations, so each representation's attachment
				// data is loaded at most once per event, even when several associations need it.
				ModelAttachmentDataProvider modelAttachmentDataProvider = new ModelAttachmentDataProvider(modelId);
				List<ExtAttachment> missing = new ArrayList<>();
				associationServiceProviderUris.forEach(uri -> {
					// testAssociation has already accepted this URI, so createFromAssociation is
					// expected to return a value; an empty result throws NoSuchElementException
					// and aborts the whole event.
					IExtAttachmentSynchronizer synchronizer = polarionFriendAttachmentSupportFactory.createFromAssociation(projectId, uri).map(factory -> factory.newSynchronizer(URI.create(uri))).orElseThrow();
					missing.addAll(createMissingExtAttachments(projectId, uri, representationDescriptors, synchronizer, modelAttachmentDataProvider, commitCause));
				});
				// Saving runs once after every association has been processed, so the records from
				// all associations are persisted in a single call.
				extAttachmentRepository.saveAll(missing);
			}
		}
	}

	/**
	 * Returns unsaved records, one for each descriptor that has no record yet for this association
	 * URI and whose attachment data can be found; descriptors without data are logged and skipped.
	 * For example, three descriptors where one already has a record and one has no image give one
	 * new record.
	 */
	private List<ExtAttachment> createMissingExtAttachments(String projectId, String associationUri, List<IModelObject> representationDescriptors, IExtAttachmentSynchronizer synchronizer, ModelAttachmentDataProvider modelAttachmentDataProvider, ICause commitCause) {
		List<ExtAttachment> missing = new ArrayList<>();
		for (IModelObject representationDescriptor : representationDescriptors) {
			// Existence is checked by model uid, descriptor uid and association URI, so the same
			// descriptor gets a separate record for each association.
			if (!extAttachmentRepository.existsByModelObjectIdAndAssociationUri(representationDescriptor.getModelUid(), representationDescriptor.getUid(), associationUri)) {
				ModelObjectID modelObjectId = new ModelObjectID(representationDescriptor.getModelUid(), representationDescriptor.getUid());
				Optional<IAttachmentData> optAttachmentData = modelAttachmentDataProvider.findAttachmentData(modelObjectId, representationDescriptor.getName());
				if (optAttachmentData.isPresent()) {
					if (LOG.isInfoEnabled()) {
						LOG.info(String.format("%s - Creating missing attachment for representation %s in remote %s", SecurityContextHolder.getContext().getAuthentication().getName(), representationDescriptor.getName(), associationUri));
					}
					BasicModelObjectID moid = new BasicModelObjectID(projectId, representationDescriptor.getModelUid(), representationDescriptor.getUid());
					missing.add(synchronizer.createAttachment(moid, optAttachmentData.get(), commitCause));
				} else {
					if (LOG.isWarnEnabled()) {
						LOG.warn(String.format("%s - Unable to find create attachment data for %s: missing attachment data", SecurityContextHolder.getContext().getAuthentication().getName(), representationDescriptor.getName()));
					}
				}
			}
		}
		return missing;
	}

	/**
	 * Memoizes attachment lookups by ModelObjectID for one event; an empty result is cached too,
	 * so a descriptor with no image is not searched again for the next association.
	 */
	private final class ModelAttachmentDataProvider {

		private ModelAttachmentDataLoader modelAttachmentDataLoader;
		private Map<ModelObjectID, Optional<IAttachmentData>> cache = new HashMap<>();

		ModelAttachmentDataProvider(long modelId) {
			this.modelAttachmentDataLoader = new ModelAttachmentDataLoader(imageRepository, modelId);
		}

		Optional<IAttachmentData> findAttachmentData(ModelObjectID modelObjectId, String title) {
			// The title only counts on the first lookup for an id; later calls with the same id
			// reuse the cached result whatever title they pass.
			return cache.computeIfAbsent(modelObjectId, id -> loadAttachmentData(id, title));
		}

		private Optional<IAttachmentData> loadAttachmentData(ModelObjectID modelObjectId, String title) {
			// Takes the first child whose metaclass the registry knows and marks as a
			// representation; children with unknown metaclass uids are skipped.
			Optional<IModelObject> optRepresentation = modelObjectRepository.getChildren(modelObjectId).stream().filter(child -> mmRegistry.getMetaclassByUid(child.getMetaclassUid()).filter(mmRegistry::isRepresentation).isPresent()).findFirst();
			// A missing representation, a missing "perseus:image" link or a missing "hash" entry
			// each give an empty Optional here, and then no attachment data.
			Optional<String> optImageHash = Optional.ofNullable(optRepresentation.map(representation -> representation.getLinks().get("perseus:image")).orElse(null)).map(image -> image.get("hash")).map(JsonNode::asText);
			// The loader built for this model resolves the hash, and its result is returned
			// unchanged.
			return optImageHash.flatMap(hash -> modelAttachmentDataLoader.findAttachmentData(hash, title));
		}

	}
}
