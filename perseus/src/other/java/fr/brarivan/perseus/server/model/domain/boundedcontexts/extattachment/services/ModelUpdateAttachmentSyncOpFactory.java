package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.repositories.IExtAttachmentRepository;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IDiagramAttachmentChangeService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOp;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOpFactory;
import fr.brarivan.perseus.server.services.api.attachments.IAttachmentDataLoader;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Factory for creating {@link IModelUpdateAttachmentsSyncOp} instances.
 * This factory wires together the necessary dependencies for the synchronization operation.
 *
 */
@Component
public class ModelUpdateAttachmentSyncOpFactory implements IModelUpdateAttachmentsSyncOpFactory {

	/** Repository for external attachments. */
	private final IExtAttachmentRepository extAttachmentRepository;

	/** Service to manage friend attachment support. */
	private final IFriendAttachmentSupportService friendAttachmentSupportService;

	/** Service to calculate attachment changes for diagram elements. */
	private final IDiagramAttachmentChangeService diagramAttachmentChangeService;

	/**
	 * Constructs the factory with dependencies.
	 *
	 * @param extAttachmentRepository         The repository for external attachments.
	 * @param friendAttachmentSupportService  The service to manage friend attachment support.
	 * @param diagramAttachmentChangeService  The service to calculate attachment changes.
	 */
	public ModelUpdateAttachmentSyncOpFactory(IExtAttachmentRepository extAttachmentRepository,
			IFriendAttachmentSupportService friendAttachmentSupportService,
			IDiagramAttachmentChangeService diagramAttachmentChangeService) {
		this.extAttachmentRepository = Objects.requireNonNull(extAttachmentRepository);
		this.friendAttachmentSupportService = Objects.requireNonNull(friendAttachmentSupportService);
		this.diagramAttachmentChangeService = Objects.requireNonNull(diagramAttachmentChangeService);
	}

	/**
	 * @see fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IModelUpdateAttachmentsSyncOpFactory#create(fr.brarivan.perseus.server.services.api.attachments.IAttachmentDataLoader,
	 *      java.lang.String)
	 * @param attachmentDataLoader The loader for attachment data.
	 * @param projectId The ID of the project.
	 * @return A new instance of {@link IModelUpdateAttachmentsSyncOp}.
	 */
	@Override
	public IModelUpdateAttachmentsSyncOp create(IAttachmentDataLoader attachmentDataLoader, String projectId) {
		// Each call returns a new operation whose synchronizer cache is its own, so one operation
		// is meant for one commit and one project.
		return new ModelUpdateAttachmentsSyncOp(this.extAttachmentRepository, this.friendAttachmentSupportService,
				attachmentDataLoader, this.diagramAttachmentChangeService, projectId);
	}

}
