/*
 * Decides whether a project's attachments need syncing, and builds the operation that syncs them
 * after a model update. Spring injects four collaborators once, and both public methods only read
 * them. The check walks the project's OSLC associations. Each call to create returns a fresh
 * operation bound to a data loader and project id supplied by the caller.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.repositories.IExtAttachmentRepository;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.ModelUpdateAttachmentsSyncOp;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IDiagramAttachmentChangeService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOp;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOpFactory;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationSearchService;
import fr.brarivan.perseus.server.services.api.attachments.IAttachmentDataLoader;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Factory for {@link IModelUpdateAttachmentsSyncOp}.
 *
 */
@Component
public class ModelUpdateAttachmentSyncOpFactory implements IModelUpdateAttachmentsSyncOpFactory {

	private final IExtAttachmentRepository extAttachmentRepository;
	private final IFriendAttachmentSupportService friendAttachmentSupportService;
	private final IDiagramAttachmentChangeService diagramAttachmentChangeService;
	private final IOslcAssociationSearchService oslcAssociationSearchService;

	public ModelUpdateAttachmentSyncOpFactory(final IExtAttachmentRepository extAttachmentRepository,
			final IFriendAttachmentSupportService friendAttachmentSupportService,
			final IDiagramAttachmentChangeService diagramAttachmentChangeService,
			final IOslcAssociationSearchService oslcAssociationSearchService) {
		// Any null collaborator throws NullPointerException here, so bean creation fails instead
		// of a later method call.
		this.extAttachmentRepository = Objects.requireNonNull(extAttachmentRepository);
		this.friendAttachmentSupportService = Objects.requireNonNull(friendAttachmentSupportService);
		this.diagramAttachmentChangeService = Objects.requireNonNull(diagramAttachmentChangeService);
		this.oslcAssociationSearchService = Objects.requireNonNull(oslcAssociationSearchService);
	}

	@Override
	public boolean projectNeedsAttachmentSynchronization(final String projectId) {
		// Returns true as soon as one association's root services URI resolves to a friend
		// attachment support for this project, and findFirst stops the scan there. A project with
		// no associations, or none that resolve, yields false.
		return this.oslcAssociationSearchService.getOslcAssociationDescriptorsByProjectId(projectId).stream()
				.filter(assocDesc -> friendAttachmentSupportService
						.findAttachmentSupportFromAssociationUri(projectId, assocDesc.getRootServicesURI()).isPresent())
				.findFirst().isPresent();
	}

	@Override
	public IModelUpdateAttachmentsSyncOp create(final IAttachmentDataLoader attachmentDataLoader,
			final String projectId) {
		// The OSLC search service is not handed on: the operation gets only the repository, the
		// two support services, and the loader and project id given for this call.
		return new ModelUpdateAttachmentsSyncOp(extAttachmentRepository, friendAttachmentSupportService,
				attachmentDataLoader, diagramAttachmentChangeService, projectId);
	}

}
