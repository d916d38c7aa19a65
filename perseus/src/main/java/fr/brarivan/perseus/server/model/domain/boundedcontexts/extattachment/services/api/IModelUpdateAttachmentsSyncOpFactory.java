package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import fr.brarivan.perseus.server.services.api.attachments.IAttachmentDataLoader;

public interface IModelUpdateAttachmentsSyncOpFactory {

	/**
	 * Whether some association of the project has attachment support.
	 */
	boolean projectNeedsAttachmentSynchronization(String projectId);

	/**
	 * Builds an operation that loads data through dataLoader for the given association url.
	 */
	IModelUpdateAttachmentsSyncOp create(IAttachmentDataLoader dataLoader, String urlAssociation);

}
