/*
 * Lists one model's attachments and linked artifacts that are out of sync with the remote side, as
 * descriptors for display. For each attachment of the model, the owning model object is looked up,
 * and an attachment whose object no longer resolves is skipped in both lists. Attachment
 * descriptors take their label, type name and icon URL from that object and its metaclass.
 * Artifact descriptors embed their attachment's descriptor and take a title from stored external
 * resources when one matches.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.meta.services.MetamodelRegistry;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.repositories.IExtAttachmentRepository;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSearchService;
import fr.brarivan.perseus.server.repositories.IExtConfigurationRepository;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelGlobalConfRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.IIconService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Default implementation of IExtAttachmentSearchService.
 *
 */
@Service
public class ExtAttachmentSearchService implements IExtAttachmentSearchService {

	private final IExtAttachmentRepository extAttachmentRepository;

	private final IExtResourceRepository extResourceRepository;

	private final IModelObjectRepository modelObjectRepository;

	private final IModelGlobalConfRepository modelGlobalConfRepository;

	private final IExtConfigurationRepository extConfigurationRepository;

	private final MetamodelRegistry mmRegistry;

	private final IIconService iconService;

	/**
	 * Each dependency is null-checked here, so a missing one fails at construction rather than on
	 * the first listing.
	 */
	public ExtAttachmentSearchService(IExtAttachmentRepository extAttachmentRepository, IExtResourceRepository extResourceRepository, IModelObjectRepository modelObjectRepository, IModelGlobalConfRepository modelGlobalConfRepository, IExtConfigurationRepository extConfigurationRepository, MetamodelRegistry mmRegistry, IIconService iconService) {
		this.extAttachmentRepository = Objects.requireNonNull(extAttachmentRepository);
		this.extResourceRepository = Objects.requireNonNull(extResourceRepository);
		this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
		this.modelGlobalConfRepository = Objects.requireNonNull(modelGlobalConfRepository);
		this.extConfigurationRepository = Objects.requireNonNull(extConfigurationRepository);
		this.mmRegistry = Objects.requireNonNull(mmRegistry);
		this.iconService = Objects.requireNonNull(iconService);
	}

	@Override
	public List<ExtAttachmentDescriptor> getUnsynchronizedAttachments(long modelId) {
		List<ExtAttachmentDescriptor> descriptors = new ArrayList<>();

		for (ExtAttachment attachment : this.extAttachmentRepository.findByModelId(modelId)) {
			// The object lookup runs before the sync check, so every attachment costs one lookup
			// even when it is synced.
			var optMO = this.modelObjectRepository.findById(new ModelObjectID(attachment.getModelId(), attachment.getObjectId()));
			// An attachment whose model object is gone is dropped silently rather than reported as
			// unsynced.
			if (optMO.isEmpty()) {
				continue;
			}
			if (!attachment.isSynced()) {
				descriptors.add(createExtAttachmentDescriptor(attachment, optMO.get()));
			}
		}

		return descriptors;
	}

	@Override
	public List<ExtAttachmentArtifactDescriptor> getUnsynchronizedAttachmentArtifacts(long modelId) {
		List<ExtAttachmentArtifactDescriptor> descriptors = new ArrayList<>();

		for (ExtAttachment attachment : this.extAttachmentRepository.findByModelId(modelId)) {
			// Artifacts can only be linked to an attachment that exists remotely, so attachments
			// without a remote id are left to the attachment list.
			if (attachment.getRemoteId() == null) {
				// The attachment hasn't been properly synchronized yet, skip it
				continue;
			}

			var optMO = this.modelObjectRepository.findById(new ModelObjectID(attachment.getModelId(), attachment.getObjectId()));
			if (optMO.isEmpty()) {
				continue;
			}
			// Built once per attachment and shared by all of its artifact descriptors. It is built
			// even when no artifact is unsynced, so an unregistered metaclass aborts this listing
			// too.
			var attachmentDescriptor = createExtAttachmentDescriptor(attachment, optMO.get());
			// Any non-zero status counts as unsynchronized, including values the retry service
			// does not recognize.
			var unSyncedAttachmentArtifacts = attachment.getLinkedArtifacts().stream().filter(attachmentArtifact -> ExtAttachmentArtifact.STATUS_OK != attachmentArtifact.getSyncStatus()).toList();
			for (ExtAttachmentArtifact attachmentArtifact : unSyncedAttachmentArtifacts) {
				// The project id is passed along because the external resource lookup is scoped by
				// project.
				descriptors.add(createExtAttachmentArtifactDescriptor(attachmentArtifact, attachmentDescriptor, attachment.getProject().getId()));
			}
		}

		return descriptors;
	}

	private ExtAttachmentDescriptor createExtAttachmentDescriptor(ExtAttachment attachment, IModelObject resolvedMO) {
		// Throws NoSuchElementException if the object's metaclass is not registered, which aborts
		// the whole listing.
		var semanticType = this.mmRegistry.getMetaclassByUid(resolvedMO.getMetaclassUid()).orElseThrow();
		// The icon path is appended to the images endpoint prefix, so it is expected to start with
		// a slash.
		var objectIconURL = "/api/images" + this.iconService.getIconPath(resolvedMO.getIconHash(), semanticType.getName());
		// remoteUrl is never set, so these descriptors return null for it. A modelId of zero or
		// less makes the builder throw IllegalArgumentException. The sync error message is passed
		// through even when it is null.
		return ExtAttachmentDescriptor.newAttachmentDescriptor()
				.id(attachment.getId())
				.isSynced(attachment.isSynced())
				.syncErrorMessage(attachment.getSyncErrorMessage())
				.modelId(attachment.getModelId())
				.objectId(attachment.getObjectId())
				.objectLabel(resolvedMO.getName())
				.objectTypeName(semanticType.getName())
				.objectIconURL(objectIconURL)
				.build();
	}

	/**
	 * The artifact's title comes from the external resource stored for its remote URL, searched
	 * under the model's configuration when that configuration can be resolved.
	 */
	private ExtAttachmentArtifactDescriptor createExtAttachmentArtifactDescriptor(ExtAttachmentArtifact attachmentArtifact, ExtAttachmentDescriptor attachmentDescriptor, String projectId) {
		// The configuration URI is found through the model's global configuration; if either
		// lookup is empty, resources without a configuration are searched instead.
		var optConfigUrl = this.modelGlobalConfRepository.findById(attachmentDescriptor.getModelId())
				.flatMap(modelGlobalConf -> this.extConfigurationRepository.findById(modelGlobalConf.getConfigurationId())
						.map(IExtConfiguration::getUri));

		// orElse evaluates its argument eagerly, so the no-config lookup always runs. When a
		// configuration URI exists, its result is discarded, even if the with-config lookup finds
		// nothing.
		var optExtResource = optConfigUrl.map(configUrl -> this.extResourceRepository.findByProjectAndUriWithConfig(projectId, attachmentArtifact.getRemoteUrl(), configUrl))
				.orElse(this.extResourceRepository.findByProjectAndUriWithNoConfig(projectId, attachmentArtifact.getRemoteUrl()));
		// Falls back to the remote URL as title when no matching resource is stored.
		var resolvedTitle = optExtResource.map(IExtResource::getTitle).orElse(attachmentArtifact.getRemoteUrl());
		// The sync status is copied as is, so values that the retry service would not recognize
		// are still listed.
		return ExtAttachmentArtifactDescriptor.newAttachmentArtifactDescriptor()
				.id(attachmentArtifact.getId())
				.attachment(attachmentDescriptor)
				.remoteUrl(attachmentArtifact.getRemoteUrl())
				.remoteTitle(resolvedTitle)
				.syncStatus(attachmentArtifact.getSyncStatus())
				.syncErrorMessage(attachmentArtifact.getSyncErrorMessage())
				.build();
	}
}
